package cost;

/**
 * Stand-in for the SMS billing service the shop was written against. It sends nothing and
 * charges nothing: every purchase ends unpaid. It only keeps the call order the shop relies on:
 * flashSmsData reports a service text at once through changeSmsData, and cost ends with
 * remindResult and a failure code, so the shop leaves its sending state.
 */
public class Cost {

    /** Result code the shop treats as a failure. */
    public static final int RESULT_FAILED = 1;

    private final CostListener listener;

    public Cost(CostListener listener) {
        this.listener = listener;
    }

    /** Resets per-purchase state; the stand-in keeps none. */
    public void initSmsData() {
    }

    /**
     * Builds the service text for the purchase row and hands it to the listener before returning.
     * No extra message count and no price override.
     */
    public void flashSmsData(StringBuffer title, int index, int total, int progress, int unitPrice) {
        StringBuffer text = new StringBuffer();
        if (title != null) {
            text.append(title.toString());
        }
        text.append("：本版本没有短信计费服务，不会发送短信，也不会收费。");
        listener.changeSmsData(0, text.toString(), 0);
    }

    /** Sends nothing and answers at once that the purchase failed. */
    public void cost(int price, int count, int index, int sentTotal, int serviceCode, String description, String url) {
        listener.remindResult(RESULT_FAILED, "计费服务不可用");
    }

    /** Nothing is pending, so there is nothing to continue or stop. */
    public void continueCost(boolean go) {
    }

    public void giveUpCost() {
    }
}
