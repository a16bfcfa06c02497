/**
 * One board cell: the code of its tile and the tile's phase, 0 to 6 (resting, clearing, hinted,
 * swapping, empty, falling, leaving).
 */
public class StateMachine
{
    /**
     * Starts at 0, so a new instance reports isResting. Being public, it can hold values outside
     * 0..6, where every is-test is false.
     */
    public byte phase;
    private final static byte CLEARING = 1;
    private final static byte HINTED = 2;
    private final static byte RESTING = 0;
    private final static byte SWAPPING = 3;
    private final static byte EMPTY = 4;
    private final static byte FALLING = 5;
    private final static byte LEAVING = 6;
    public byte code;

    public StateMachine()
    {
    }

    public void setCode(int i)
    {
        // Keeps only the low 8 bits: 200 is stored as -56, 256 as 0.
        code = (byte)i;
    }

    public void setFalling()
    {
        phase = FALLING;
    }

    public void setSwapping()
    {
        phase = SWAPPING;
    }

    public void setResting()
    {

        phase = RESTING;
    }

    public void setClearing()
    {
        phase = CLEARING;
    }

    public void setHinted()
    {
        phase = HINTED;
    }

    public void setEmpty()
    {

        phase = EMPTY;
    }

    public void setLeaving()
    {
        phase = LEAVING;
    }

    public boolean isSwapping()
    {
        return phase == SWAPPING;
    }

    public boolean isResting()
    {
        return phase == RESTING;
    }

    public boolean isClearing()
    {
        return phase == CLEARING;
    }

    public boolean isHinted()
    {
        return phase == HINTED;
    }

    public boolean isEmpty()
    {
        return phase == EMPTY;
    }

    public boolean isFalling()
    {
        return phase == FALLING;
    }

    public boolean isLeaving()
    {
        return phase == LEAVING;
    }
}
