package cost;

/**
 * Stand-in for the callback side of the SMS billing service (see Cost). The shop implements it;
 * the service reports each sent message, the final result and the service text through it.
 */
public interface CostListener {

    /** Soft-key labels of the send panel, UTF-8. */
    public static final byte[] sendLeftSoftKey = { (byte) 0xe5, (byte) 0x8f, (byte) 0x91, (byte) 0xe9, (byte) 0x80, (byte) 0x81 };
    public static final byte[] sendRightSoftKey = { (byte) 0xe8, (byte) 0xbf, (byte) 0x94, (byte) 0xe5, (byte) 0x9b, (byte) 0x9e };

    /** Soft-key labels of the cost-message panel, UTF-8. */
    public static final byte[] confirmLeftSoftKey = { (byte) 0xe6, (byte) 0x94, (byte) 0xbe, (byte) 0xe5, (byte) 0xbc, (byte) 0x83 };
    public static final byte[] confirmRightSoftKey = { (byte) 0xe7, (byte) 0xbb, (byte) 0xa7, (byte) 0xe7, (byte) 0xbb, (byte) 0xad };

    /** One message of the sequence was sent. */
    public void remindProcess(int sent, int total, int status);

    /** Final result: 0 success, 3 show the message and ask, 1, 2 and 4 failure. */
    public void remindResult(int result, String message);

    /** The service text and prices, called from inside Cost.flashSmsData. */
    public void changeSmsData(int costBase, String serviceName, int costOverride);
}
