/*
 * Exchange kinds a producer can ask for, printed as the lowercase type names the broker expects.
 */
package cn.dradaria.framework.mq.annotations;

public enum ExchangeType {
    NONE, DIRECT, FANOUT, HEADERS, TOPIC;

    /**
     * NONE prints as empty; Queueing passes the name on only for other types.
     */
    public String toString() {
        switch (this) {
            case DIRECT:
                return "direct";
            case FANOUT:
                return "fanout";
            case HEADERS:
                return "headers";
            case TOPIC:
                return "topic";
            default:
                return "";
        }
    }
}
