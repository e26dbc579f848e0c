package cellinfo;

import org.json.JSONObject;

/**
 * Abstract representation of a cellular connection.
 */
public abstract class CellEntry {
    /**
     * Subclasses call servingType.equals in toJson, so servingType must never be null.
     */
    protected String servingType = "";
    protected String technology = "";
    /**
     * -1 marks unset, and toJson omits values that are not above zero.
     */
    protected int bandwidth = -1;
    protected int band = -1;

    public abstract JSONObject toJson();

    public String getServingType(){
        return this.servingType;
    }

    public String getTechnology(){
        return this.technology;
    }

    public void setServingType(String servingType){
        this.servingType = servingType;
    }
}
