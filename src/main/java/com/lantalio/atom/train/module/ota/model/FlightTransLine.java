/*
 * Serializable model of a combined trip. The train leg holds its date, stations and train number,
 * and the flight leg is known only by the scheme of its page.
 */
package com.lantalio.atom.train.module.ota.model;

import com.lantalio.atom.train.common.model.TrainBaseModel;

/**
 * 火车+飞机联程：火车一程与航班一程
 */
public class FlightTransLine extends TrainBaseModel {
    private static final long serialVersionUID = 1L;
    /**
     * Both legs start as empty objects, so train and flight are non-null unless reassigned.
     */
    public Train train = new Train();
    public Flight flight = new Flight();

    public static class Train extends TrainBaseModel {
        private static final long serialVersionUID = 1L;
        public String date;
        public String dpt;
        public String arr;
        public String trainNo;
    }

    public static class Flight extends TrainBaseModel {
        private static final long serialVersionUID = 1L;
        /** 航班一程的页面scheme */
        public String schemaLocation;
    }
}
