// Stand-in for the scale vendor's core library (sdk.core), which no registry serves: the base of
// its advertisement decoders. The advertisement format is the vendor's and nothing in the code
// gives it, so decode reads nothing: it only logs what it was handed, and the listener hears no
// weight or result from it.
package sdk.core.scale.measure;

import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleUser;

import sdk.core.ble.util.SdkLogger;

public class ScaleDecoder {
    protected ScaleInfo scale;
    protected ScaleUser user;

    public ScaleDecoder(ScaleInfo scale, ScaleUser user) {
        this.scale = scale;
        this.user = user;
    }

    public void setScale(ScaleInfo scale) {
        this.scale = scale;
    }

    public void setUser(ScaleUser user) {
        this.user = user;
    }

    public void decode(byte[] data) {
        SdkLogger.log(getClass().getSimpleName(), data.length + " bytes from " + scale.getMac() + ", not decoded (stand-in)");
    }
}
