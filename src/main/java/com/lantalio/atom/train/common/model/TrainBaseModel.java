/*
 * Serializable root of the model classes, so they can be put into Intents and Bundles.
 */
package com.lantalio.atom.train.common.model;

import java.io.Serializable;

public class TrainBaseModel implements Serializable {
    private static final long serialVersionUID = 1L;
}
