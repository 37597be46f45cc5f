package ads;

import java.util.Map;

public abstract class AdRequestParams {

    public AdRequestParams() {
    }

    /**
     * Subclasses supply the ad type and identifiers that make up a request.
     */
    public abstract AdType getConfig();

    public abstract String getAdUnitId();

    public abstract String getPlacementId();

    public abstract Map getExtras();


}
