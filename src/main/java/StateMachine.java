/**
 * Tracks one phase, 0 to 6, and a byte code.
 */
public class StateMachine
{
    /**
     * Starts at 0, so a new instance reports isPhase0. Being public, it can hold values outside
     * 0..6, where every isPhase test is false.
     */
    public byte phase;
    private final static byte PHASE_1 = 1;
    private final static byte PHASE_2 = 2;
    private final static byte PHASE_0 = 0;
    private final static byte PHASE_3 = 3;
    private final static byte PHASE_4 = 4;
    private final static byte PHASE_5 = 5;
    private final static byte PHASE_6 = 6;
    public byte code;

    public StateMachine()
    {
    }

    public void setCode(int i)
    {
        // Keeps only the low 8 bits: 200 is stored as -56, 256 as 0.
        code = (byte)i;
    }

    public void setPhase5()
    {
        phase = PHASE_5;
    }

    public void setPhase3()
    {
        phase = PHASE_3;
    }

    public void setPhase0()
    {

        phase = PHASE_0;
    }

    public void setPhase1()
    {
        phase = PHASE_1;
    }

    public void setPhase2()
    {
        phase = PHASE_2;
    }

    public void setPhase4()
    {

        phase = PHASE_4;
    }

    public void setPhase6()
    {
        phase = PHASE_6;
    }

    public boolean isPhase3()
    {
        return phase == PHASE_3;
    }

    public boolean isPhase0()
    {
        return phase == PHASE_0;
    }

    public boolean isPhase1()
    {
        return phase == PHASE_1;
    }

    public boolean isPhase2()
    {
        return phase == PHASE_2;
    }

    public boolean isPhase4()
    {
        return phase == PHASE_4;
    }

    public boolean isPhase5()
    {
        return phase == PHASE_5;
    }

    public boolean isPhase6()
    {
        return phase == PHASE_6;
    }
}
