// Stand-in for the scale vendor's core library (sdk.core), which no registry serves: what a food
// scale's decoder reports besides a body scale's. Only the member the app's code implements.
package sdk.core.scale.measure;

public interface FoodMeasureListener extends MeasureListener {
    void onFoodWeight(boolean isNegative, boolean isOverLoad, double weight);
}
