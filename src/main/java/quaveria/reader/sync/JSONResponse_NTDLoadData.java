package quaveria.reader.sync;

/**
 * The constructor takes Data first, then Active.
 */
public class JSONResponse_NTDLoadData {

    public boolean Active;
    public String Data;

    public JSONResponse_NTDLoadData() {
    }

    public JSONResponse_NTDLoadData(String Data, boolean Active) {
        this.Active = Active;
        this.Data = Data;
    }
}
