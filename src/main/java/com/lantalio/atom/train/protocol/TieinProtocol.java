/*
 * Declares the request and response shapes for the call keyed by ProtocolMap.TIEIN_ABTEST, with
 * the three overrides giving BaseProtocol its service key and fresh param and result objects. The
 * request carries a list of experiment ids, and the response wraps a list of expId and slot pairs.
 */
package com.lantalio.atom.train.protocol;

import com.lantalio.atom.train.common.model.BaseTrainParam;
import com.lantalio.atom.train.common.model.BaseTrainResult;
import com.lantalio.atom.train.common.model.TrainBaseModel;
import com.lantalio.atom.train.protocol.base.BaseProtocol;
import com.lantalio.atom.train.protocol.base.ProtocolMap;
import com.lantalio.patch.task.IServiceMap;

import java.util.ArrayList;
import java.util.List;

public class TieinProtocol extends BaseProtocol<TieinProtocol.Param, TieinProtocol.Result> {
    @Override
    protected IServiceMap getKey() {
        return ProtocolMap.TIEIN_ABTEST;
    }

    @Override
    protected TieinProtocol.Param initParam() {
        return new TieinProtocol.Param();
    }

    @Override
    protected TieinProtocol.Result initResult() {
        return new TieinProtocol.Result();
    }

    public static class Param extends BaseTrainParam {

        private static final long serialVersionUID = 1L;
        /**
         * Starts empty rather than null, so callers can add ids directly.
         */
        public List<String> expIds = new ArrayList<>();

    }

    public static class Result extends BaseTrainResult {
        private static final long serialVersionUID = 1L;
        /**
         * Defaults are non-null, so reading data.results on a fresh Result gives an empty list
         * instead of throwing.
         */
        public TieinData data = new TieinData();
        public static class TieinData extends TrainBaseModel{
            private static final long serialVersionUID = 1L;
            public List<TieinContent> results = new ArrayList<TieinContent>();

        }
        /**
         * Both fields default to "", so an entry missing either value holds an empty string, not
         * null.
         */
        public static class TieinContent {
            public String expId = "";
            public String slot = "";
        }
    }
}
