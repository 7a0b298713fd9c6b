package cn.com.callador.pocket_health.mobi.system.model;

/**
 * Plain mutable holder: each setter stores its argument unchecked and each getter hands it back,
 * so no field is validated or clamped here. Numeric fields start at 0 and label and note at null
 * until set, so readers must treat null as unset. Nothing relates maxValue to level or score, or
 * timestamp to duration; any such rule lives with the callers.
 */
public final class HealthRecord
{
    private float level;
    private int sequence;
    private int type;
    private int flags;
    private int slot;
    private String label;
    private String note;
    private float maxValue;
    private float score;
    private int phase;
    private long timestamp;
    private long duration;
    private int index;
    private int group;
    private int count;
    private int rank;
    private int priority;

    public final int getType() {
        return type;
    }
    
    public final void setLevel(final float level) {
    	this.level = level;
    }

    public final void setType( int type ) {
        this.type = type;
    }
    
    public final void setTimestamp(final long timestamp) {
    	this.timestamp = timestamp;
    }

    public final void setLabel(final String label) {
    	this.label = label;
    }

    public final int getCount() {
        return count;
    }

    public final void setScore(final float score) {
    	this.score = score;
    }

    public final void setCount( int count ) {
        this.count = count;
    }
    public final void setDuration(final long duration) {
    	this.duration = duration;
    }

    public final void setNote(final String note) {
    	this.note = note;
    }

    public final float getLevel() {
        return level;
    }
    
    public final void setMaxValue(final float maxValue) {
    	this.maxValue = maxValue;
    }

    public final void setFlags( int flags ) {
        this.flags = flags;
    }

    public final float getScore() {
        return score;
    }

    public final void setSequence( int sequence ) {
        this.sequence = sequence;
    }

    public final float getMaxValue() {
        return maxValue;
    }

    public final void setIndex( int index ) {
        this.index = index;
    }

    public final int getFlags() {
        return flags;
    }
    
    public final void setRank( int rank ) {
        this.rank = rank;
    }

    public final int getSequence() {
        return sequence;
    }

    public final void setPriority( int priority ) {
        this.priority = priority;
    }

    public final String getLabel() {
        return label;
    }

    public final void setSlot(final int slot ) {
       this.slot = slot;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setPhase(final int phase) {
    	this.phase = phase;
    }

    public final long getDuration() {
        return duration;
    }

    public final void setGroup(final int group) {
    	this.group = group;
    }

    public final int getIndex() {
        return index;
    }

    public final int getRank() {
        return rank;
    }

    public final int getPriority() {
        return priority;
    }

    public final int getSlot() {
        return slot;
    }

    public final int getPhase() {
        return phase;
    }

    public final int getGroup() {
        return group;
    }

    public final String getNote() {
        return note;
    }
}
