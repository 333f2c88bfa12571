/* Host stand-in: the channels a message-center message goes by; only the message center itself here. */
package kd.bos.message.api;

public enum MessageChannels {
    MC("mc");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
