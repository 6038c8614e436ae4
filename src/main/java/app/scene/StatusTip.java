/*
 * Builds a short status message from a type code and a number, and then lets it expire after a
 * fixed number of ticks. Types 0, 5, 10 and 15 append the value to a label, and the other listed
 * types use a fixed text and ignore the value. An unlisted type leaves text null. isActive turns
 * false once tick has run 20 times.
 */
package app.scene;

public final class StatusTip
{
    private String text;
    private int count = 0;
    private final int maxCount = 20;
    private boolean active = true;

    public StatusTip(int type, int value)
    {
        switch (type)
        {
            case 0:
                // String concatenation appends the int in decimal, so value 35 gives the label
                // followed by "35".
                this.text = "血量恢复" + value;
                break;
            case 5:
                this.text = "法力恢复" + value;
                break;
            case 10:
                this.text = "金币x" + value;
                break;
            case 15:
                this.text = "经验x" + value;
                break;
            case 0x6e:
                this.text = "法力不足";
                break;
            case 0x65:
                this.text = "无需补血";
                break;
            case 0x66:
                this.text = "无需补蓝";
                break;
            case 0x6f:
                this.text = "怒气不足";
                break;
            case 0x67:
                this.text = "自动补药";
                break;
        }
        this.count = 0;
        this.active = true;
    }

    public final String getText()
    {
        return this.text;
    }

    public final boolean isActive()
    {
        return this.active;
    }

    public final void tick()
    {
        // Once inactive, further ticks do nothing, so count stops at 20.
        if (this.active)
        {
            this.count++;
            // The tip goes inactive on the 20th tick.
            if (this.count >= this.maxCount) //20帧保持状态
            {
                this.active = false;
            }
        }
    }
}
