package cellinfo;

import org.json.JSONObject;

/**
 * Abstract representation of a cellular connection.
 */
public abstract class CellEntry {
    /**
     * Subclasses call status.equals in toJson, so status must never be null.
     */
    protected String status = "";
    protected String type = "";
    /**
     * -1 marks unset, and toJson omits values that are not above zero.
     */
    protected int bandwidth = -1;
    protected int band = -1;

    public abstract JSONObject toJson();

    public String getServingType(){
        return this.status;
    }

    public String getTechnology(){
        return this.type;
    }

    public void setServingType(String newState){
        this.status = newState;
    }
}
