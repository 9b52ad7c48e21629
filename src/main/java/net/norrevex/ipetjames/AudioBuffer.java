/*
 * Holds 16-bit audio samples in a fixed-capacity array: Create allocates it, Write appends chunks
 * at write_offset, and a reader moves read_offset forward with the Forward methods until it
 * reaches write_offset. StartWrite and StartRead rewind the two offsets independently, so a
 * recording can be replayed without copying. The BufferState value and the amplitude range are
 * only stored here; callers set and read them. Create must run before Write, because the array is
 * allocated there.
 */
package net.norrevex.ipetjames;

public class AudioBuffer
{
//*****************************************************************************
//	Buffer State
//*****************************************************************************
    public enum BufferState
    {
        Created,
        Recording,
        WaitPlay,
        Playing,
        WaitRecord,
    }
//*****************************************************************************
//	Variables
//*****************************************************************************
    private short[] buffer;
    /**
     * Allocated length of buffer; Write never copies past it.
     */
    private int capacity;
    private int write_offset;
    private BufferState state;

    /**
     * Not reset by Create, only by StartRead.
     */
    private int read_offset;

    private float max_amplitude;
    private float min_amplitude;
//*****************************************************************************
//	Support Methods
//*****************************************************************************
    //  資料集合初始化
    public void Create(int buffer_size)
    {
        capacity = buffer_size;
        write_offset = 0;
        buffer = new short[capacity];
        state = BufferState.Created;
    }
    //  開始寫入
    public void StartWrite()
    {
        write_offset = 0;
    }
    //  開始讀取
    public void StartRead()
    {
        read_offset = 0;
    }
    //  寫入部分音訊資料
    public boolean Write(short[] data, int copy_length)
    {
        boolean copied = false;
        // Clamps the chunk to the remaining space: capacity 100, write_offset 90 and copy_length
        // 20 copy 10 samples; once the buffer is full, copy_length becomes 0 and the call returns
        // false.
        if(write_offset + copy_length > capacity)
            copy_length = capacity - write_offset;

        if(copy_length > 0)
        {
            System.arraycopy(data, 0, buffer, write_offset, copy_length);
            write_offset += copy_length;
            copied = true;
        }

        return copied;
    }
//*****************************************************************************
//	Property Methods
//*****************************************************************************
    public short[] GetBuffer()
    {
        return buffer;
    }

    public int GetWriteOffset()
    {
        return write_offset;
    }

    public BufferState GetState()
    {
        return state;
    }

    public void SetState(BufferState newState)
    {
        state = newState;
    }

    public int GetReadOffset()
    {
        return read_offset;
    }

    public int GetForwardableReadOffset(int offset)
    {
        // Returns how far a read can advance without passing written data: read 40, write 50 and
        // offset 20 give 10; otherwise the requested offset is returned unchanged.
        return ((read_offset + offset > write_offset)?(write_offset - read_offset):offset);
    }

    public void ForwardReadOffset(int offset)
    {
        // Same clamp as GetForwardableReadOffset, so read_offset never moves past write_offset.
        if(read_offset + offset > write_offset)
            read_offset = write_offset;
        else
            read_offset += offset;
    }

    public boolean IsReadEOF()
    {
        return (read_offset >= write_offset);
    }
//*****************************************************************************
//	Min & Max
//*****************************************************************************
    public float GetMaxAmplitude()
    {
        return max_amplitude;
    }

    public float GetMinAmplitude()
    {
        return min_amplitude;
    }

    public void SetAmplitudeMinMax(float minValue, float maxValue)
    {
        min_amplitude = minValue;
        max_amplitude = maxValue;
    }
}
