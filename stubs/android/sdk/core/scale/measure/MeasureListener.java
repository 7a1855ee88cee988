// Stand-in for the scale vendor's core library (sdk.core), which no registry serves: what a
// decoder reports to its measuring service. Only the members the app's code implements.
package sdk.core.scale.measure;

import com.dravanex.scale.model.ScaleMeasureData;

import java.util.List;

public interface MeasureListener {
    void onWeightChange(double weight, double weightKg);

    void onStoredData(List<ScaleMeasureData> result);

    void onMeasureData(ScaleMeasureData measureData);

    void onStateChange(int status);
}
