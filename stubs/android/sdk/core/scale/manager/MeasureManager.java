// Stand-in for the scale vendor's core library (sdk.core), which no registry serves: holds the
// decoder of the measurement that runs (null when none does).
package sdk.core.scale.manager;

import sdk.core.scale.measure.ScaleDecoder;

public class MeasureManager {
    private static final MeasureManager INSTANCE = new MeasureManager();
    private ScaleDecoder decoder;

    public static MeasureManager getInstance() {
        return INSTANCE;
    }

    public ScaleDecoder getDecoder() {
        return decoder;
    }

    public void setDecoder(ScaleDecoder decoder) {
        this.decoder = decoder;
    }
}
