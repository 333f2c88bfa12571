/* Host stand-in: a message-center message, as the message center stores it (see MessageCenterServiceHelper). */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
    private String type;
    private String title;
    private String content;
    private List<Long> userIds;
    private String senderName;
    private String tag;
    private String notifyType;
    private String nestAppid;
    private String source;

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setNestAppid(String nestAppid) {
        this.nestAppid = nestAppid;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getTag() {
        return tag;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public String getNestAppid() {
        return nestAppid;
    }

    public String getSource() {
        return source;
    }
}
