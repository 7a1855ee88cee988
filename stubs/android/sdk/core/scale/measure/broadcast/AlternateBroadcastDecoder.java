// Stand-in for the scale vendor's core library (sdk.core), which no registry serves: the decoder
// of the advertisements of broadcast scales of device type 122. It decodes nothing (see ScaleDecoder).
package sdk.core.scale.measure.broadcast;

import android.content.Context;

import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleUser;

import sdk.core.scale.measure.MeasureListener;
import sdk.core.scale.measure.ScaleDecoder;

public class AlternateBroadcastDecoder extends ScaleDecoder {

    public AlternateBroadcastDecoder(Context context, ScaleInfo scale, ScaleUser user, MeasureListener listener) {
        super(scale, user);
    }
}
