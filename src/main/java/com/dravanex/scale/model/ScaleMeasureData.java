package com.dravanex.scale.model;

import java.io.Serializable;

/**
 * 一次测量的结果。The services only hand it on from their decoders to the notifier.
 */
public class ScaleMeasureData implements Serializable {
}
