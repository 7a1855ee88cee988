// Stand-in for the scale vendor's core library (sdk.core), which no registry serves: the decoder
// of a food scale's advertisements. It decodes nothing (see ScaleDecoder).
package sdk.core.scale.measure.broadcast;

import android.content.Context;

import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleUser;

import sdk.core.scale.measure.FoodMeasureListener;
import sdk.core.scale.measure.ScaleDecoder;

public class FoodScaleDecoder extends ScaleDecoder {

    public FoodScaleDecoder(Context context, ScaleInfo scale, ScaleUser user, FoodMeasureListener listener) {
        super(scale, user);
    }
}
