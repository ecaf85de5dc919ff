package team.SJTU.Yanjiuseng.ServiceTab.FoundationModel;

/**
 * One fund in a result list: its id, the person and the project name.
 */
public class SearchingResultModel {
    private String id;
    private String person;
    private String projectName;

    public String getId(){
        return this.id;
    }
    public void setId(String id){
        this.id = id;
    }

    public String getPerson(){
        return this.person;
    }
    public void setPerson(String person){
        this.person = person;
    }

    public String getProjectName(){
        return this.projectName;
    }
    public void setProjectName(String projectName){
        this.projectName = projectName;
    }
}
