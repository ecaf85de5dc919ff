package team.SJTU.Yanjiuseng.MeTab;

/**
 * One collected item of the user: the collection's id, the collected item's id, its picture,
 * text and link ("#" followed by a topic id for a collected topic).
 */
public class CollectionModel {
    private String collectID;
    private String id;
    private String image;
    private String content;
    private String link;

    public String getCollectID() {
        return collectID;
    }

    public void setCollectID(String collectID) {
        this.collectID = collectID;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
