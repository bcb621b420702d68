/*
 * Pairs a read buffer with the count of its bytes that hold data.
 */
package cmb.netpayment;

/**
 * One chunk read by Settle.ReadByteStream: the buffer and how many of its bytes were read.
 */
class mybuf
{
    byte buf[];
    int size;

    mybuf(byte buf[], int size)
    {
        this.buf = buf;
        this.size = size;
    }
}
