/*
 * Carries one message's text, sender, target path and ISO language for a pending synthesis, plus a
 * retry counter that callers update through setRetryCount and compare against the fixed limit from
 * getMaxRetryCount.
 */
package ai.zenvatia.app.bean;

public class WaitSynthesisParams {
    private final String messageId;
    private final String text;
    private final String from;
    private final String isoLanguage;
    private final String path;
    /**
     * Fixed at 2 for every instance; nothing in this class increments retryCount, so the caller
     * does the counting.
     */
    private final int maxRetryCount = 2;
    private int retryCount = 0;

    public WaitSynthesisParams(final String messageId, final String text, final String from, final String path, final String isoLanguage) {
        this.messageId = messageId;
        this.text = text;
        this.from = from;
        this.path = path;
        this.isoLanguage = isoLanguage;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getText() {
        return text;
    }

    public String getFrom() {
        return from;
    }

    public String getPath() {
        return path;
    }

    public String getIsoLanguage() {
        return isoLanguage;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public String toString() {
        // isoLanguage and both retry counts are left out of this string.
        return "WaitSynthesisParams{" +
                "messageId='" + messageId + '\'' +
                ", text='" + text + '\'' +
                ", from='" + from + '\'' +
                ", path='" + path + '\'' +
                '}';
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }
}
