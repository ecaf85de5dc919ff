/*
 * Row model for the selectable lists: display text, an ID string and an int choice marker, where
 * the adaptors here treat 1 as chosen and the fragment writes 0 to clear a mark.
 */
package team.SJTU.Yanjiuseng.MeTab.MeModel;

public class ListModel {
    private String item_text;
    private String item_id;
    private int whichChosen;

    public String getItem_id(){
        return this.item_id;
    }
    public void setItem_id(String item_id){
        this.item_id = item_id;
    }
    public int getIsChosen(){
        return this.whichChosen;
    }

    public void setIsChosen(int whichChosen){
        this.whichChosen = whichChosen;
    }


    public String getItem_text(){
        return this.item_text;
    }
    public void setItem_text(String item_text){
        this.item_text = item_text;
    }

}
