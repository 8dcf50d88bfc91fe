/*
 * Mutable data holder for one channel, programme, video or radio row, read by the list adapters.
 * It keeps values as strings as they arrive, including dates, times and EPG figures, so callers
 * parse them where needed; an unset field stays null or zero.
 */
package app.resources;

public class ChannelEntry {
    private String status;
    private String comment;
    private String summary;
    private String group;
    private String category;
    private String subtitle;
    private String description;
    /**
     * Feed category read by ImageFeedAdapter, where values 1 to 5 choose a highlight background
     * and any other value the plain one.
     */
    private int type;
    private String name;
    private String url;
    /**
     * FeedAdapter compares this with "1" to give the row a highlighted background, calling equals
     * on it, so it must not be null for rows shown there.
     */
    private String timeshift;
    private String channelName;
    private String channelTitle;
    private String title;
    private String epgTitle;
    /**
     * FeedAdapter parses epgDuration and epgRemain as integers for its progress bar, so both must
     * hold plain digits when now is 1.
     */
    private String epgDuration;
    private String epgRemain;
    /**
     * Shown as-is as the row's time text in FeedAdapter.
     */
    private String epgStart;
    private int id;
    private String iconUrl;
    /**
     * Adapters treat 1 as on air now; FeedAdapter writes 2 when the entry's start time today is
     * not yet past, and a value of 2 draws the plain background.
     */
    private int now;
    private String profileUrl;
    private String timestamp;
    /**
     * RadioAdapter loads this as the play button image URL, but only when profileUrl is non-null.
     */
    private String playUrl;
    private String thumbUrl;
    private String logoUrl;
    private String label;
    /**
     * FeedAdapter matches this against today's date formatted as ddMM, a four-digit day then month
     * string.
     */
    private String date;
    /**
     * FeedAdapter strips colons from this and parses the rest as an integer, so "20:30" becomes
     * 2030; it must be non-null and numeric once colons are removed.
     */
    private String start;


    public String getTitle() {
        return title;
    }

    public String getLabel() { return label; }
    public String getUrl() {
        return url;
    }

    public void setPlayUrl(String playUrl) { this.playUrl = playUrl; }

    public void setComment(String comment) { this.comment = comment; }

    public void setSummary(String summary) { this.summary = summary; }

    public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }

    public void setThumbUrl(String thumbUrl) { this.thumbUrl = thumbUrl; }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEpgDuration(String epgDuration) {
        this.epgDuration = epgDuration;
    }

    public void setEpgRemain(String epgRemain) {
        this.epgRemain = epgRemain;
    }

    public void setEpgStart(String epgStart) {
        this.epgStart = epgStart;
    }

    public void setEpgTitle(String epgTitle) {
        this.epgTitle = epgTitle;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNow(int now) {
        this.now = now;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public int getIndex() {    return index;  }

    private int index;

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getComment() { return comment; }

    public void setStart(String start) {
        this.start = start;
    }

    public String getSummary() {
        return summary;
    }


    public void setStatus(String status) {
        this.status = status;
    }

    public String getLogoUrl() { return logoUrl; }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getThumbUrl() { return thumbUrl; }

    public void setTimeshift(String timeshift) {
        this.timeshift = timeshift;
    }

    public String getGroup() {
        return group;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setLabel(String label) {  this.label = label;  }

    public String getCategory() {
        return category;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getEpgDuration() {
        return epgDuration;
    }

    public String getEpgRemain() {
        return epgRemain;
    }

    public String getEpgStart() {
        return epgStart;
    }

    public String getEpgTitle() {
        return epgTitle;
    }


    public int getId() {
        return id;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getName() {
        return name;
    }

    public int getNow() {
        return now;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public int getRank() {
        return rank;
    }

    /**
     * Same value as getDate, under another name.
     */
    public String getDateString() {
        return date;
    }
    private int rank;

    public String getChannelTitle() {
        return channelTitle;
    }

    /**
     * Same value as getStart, under another name.
     */
    public String getStartText() {
        return start;
    }

    public String getDate() {
        return date;
    }

    public String getStart() {
        return start;
    }

    public String getStatus() {
        return status;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTimeshift() {
        return timeshift;
    }

    /**
     * Builds one line from fifteen of the fields; group, category, type, the image and play URLs,
     * label, comment and summary are among those left out.
     */
    @Override
    public String toString() {
        return "ID: " + getId() + " Name: " + getName() + " Status: " + getStatus() + " Timestamp: " + getTimestamp() + " URL: " + getUrl() + " Desc: " + getDescription() + " Now: " + getNow() + " Date: " + getDate()
               + " Title: " + getTitle() + " Timeshift: " + getTimeshift() + " EpgTitle: " + getEpgTitle() + " EpgStart: " + getEpgStart() + " Start: " + getStart() + " EpgDuration: " + getEpgDuration() + " EpgRemain: " + getEpgRemain();
    }

}
