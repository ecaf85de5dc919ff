package team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel;

/**
 * One comment under a circle post: who wrote it, whom it answers (null for a plain comment), when
 * and what.
 */
public class commentModel {
  private personModel commenter;
  private personModel commentTo;
  private String commentTime;
  private String content;

  public personModel getCommenter() {
    return commenter;
  }

  public void setCommenter(personModel commenter) {
    this.commenter = commenter;
  }

  public personModel getCommentTo() {
    return commentTo;
  }

  public void setCommentTo(personModel commentTo) {
    this.commentTo = commentTo;
  }

  public void setCommentTime(String commentTime) {
    this.commentTime = commentTime;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
