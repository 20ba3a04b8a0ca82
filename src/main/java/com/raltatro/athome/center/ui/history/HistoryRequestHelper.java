package com.raltatro.athome.center.ui.history;

import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.lib.protocol.AppProtocol.PbBatteryV2;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataLimit;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDeviceAudioPlayer;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHumidity;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMagnet;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMotion;
import com.raltatro.athome.lib.protocol.AppProtocol.PbNotificationHistory;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPicture;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPower;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPresence;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433Replay;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRfy;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRule;
import com.raltatro.athome.lib.protocol.AppProtocol.PbSiren;
import com.raltatro.athome.lib.protocol.AppProtocol.PbSwitch;
import com.raltatro.athome.lib.protocol.AppProtocol.PbTemperature;
import com.raltatro.athome.lib.protocol.AppProtocol.PbTimeRange;
import com.raltatro.athome.lib.protocol.AppProtocol.PbVideo;

import java.util.Collection;
import java.util.List;

/**
 * A helper class used to send history request query to server side.
 */
public class HistoryRequestHelper {
    
    /**
     * The limit baked into every *_WITH_MIN_NUMBER message below. It is also the floor for
     * REQUEST_NUMBER.
     */
    private static final long REQUEST_MINIMUM_NUMBER = 10;
    /**
     * Shared by every instance because it is static. determineHistoryNumberDynamically overwrites
     * it and getHistoryNumberOfEachFeature reads it. It starts at the minimum of 10 until that
     * method runs.
     */
    private static long REQUEST_NUMBER = REQUEST_MINIMUM_NUMBER;
    
    public static final long OLDEST_EVENT = -1;
    
    /** Value of "to" requesting all events up to the present */
    public static final long TO_PRESENT = 0;
    
    /**
     * Built once at class load with a fixed limit of 10. Later changes to REQUEST_NUMBER never
     * reach these prebuilt messages; protobuf messages are immutable after build().
     */
    public static final PbBatteryV2 REQUEST_BATTERY_WITH_MIN_NUMBER = PbBatteryV2.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(REQUEST_MINIMUM_NUMBER)).build();
    
    public static final PbTemperature REQUEST_TEMPERATURE_WITH_MIN_NUMBER = PbTemperature.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(REQUEST_MINIMUM_NUMBER)).build();
    
    public static final PbHumidity REQUEST_HUMIDITY_WITH_MIN_NUMBER = PbHumidity.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(REQUEST_MINIMUM_NUMBER)).build();
    
    public static final PbSwitch REQUEST_SWITCH_WITH_MIN_NUMBER = PbSwitch.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(REQUEST_MINIMUM_NUMBER)).build();
    
    public static final PbPicture REQUEST_PICTURE_WITH_MIN_NUMBER = PbPicture.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(REQUEST_MINIMUM_NUMBER)).build();
    
    public static final PbVideo REQUEST_VIDEO_WITH_MIN_NUMBER = PbVideo.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(REQUEST_MINIMUM_NUMBER)).build();
    
    public static final PbMotion REQUEST_MOTION_WITH_MIN_NUMBER = PbMotion.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(REQUEST_MINIMUM_NUMBER)).build();
    
    public static final PbPresence REQUEST_PRESENCE_WITH_MIN_NUMBER = PbPresence.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(REQUEST_MINIMUM_NUMBER)).build();
    
    public static final PbMagnet REQUEST_MAGNETICSWITCH_WITH_MIN_NUMBER = PbMagnet.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(REQUEST_MINIMUM_NUMBER)).build();
    
    public static final PbSiren REQUEST_SIREN_WITH_MIN_NUMBER = PbSiren.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(REQUEST_MINIMUM_NUMBER)).build();
    
    public static final PbPower REQUEST_POWER_WITH_MIN_NUMBER = PbPower.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(REQUEST_MINIMUM_NUMBER)).build();
    
    public static final PbRf433Replay REQUEST_RF433_WITH_MIN_NUMBER = PbRf433Replay.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(REQUEST_MINIMUM_NUMBER)).build();
    
    public static final PbRfy REQUEST_RFY_WITH_MIN_NUMBER = PbRfy.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(REQUEST_MINIMUM_NUMBER)).build();
    
    public static final PbDeviceAudioPlayer REQUEST_LOCAL_AUDIO_WITH_MIN_NUMBER = PbDeviceAudioPlayer.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(REQUEST_MINIMUM_NUMBER)).build();
    
    /**
     * Long.MAX_VALUE as the count limit puts no practical cap on how many pictures or videos the
     * server returns.
     */
    public static final PbPicture REQUEST_FULLSCREEN_PICTURES = PbPicture.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(Long.MAX_VALUE)).build();
    
    public static final PbVideo REQUEST_FULLSCREEN_VIDEOS = PbVideo.newBuilder().setDataLimit(
            PbDataLimit.newBuilder().setLimit(Long.MAX_VALUE)).build();
    
    
    
    /**
     * Request feature data in a time limit range.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     */
    public static final PbBatteryV2 requestBatteryInDuration(long from, long to) {
        PbBatteryV2.Builder pbBattery = PbBatteryV2.newBuilder();
        PbDataLimit dataLimit = createDataLimitWithRange(from, to);
        return pbBattery.setDataLimit(dataLimit).build();
    }

    /**
     * Request feature data a number of data nearest to present.
     * 
     * @param number number of data to be sent
     */
    public static final PbBatteryV2 requestBatteryWithNumber(long number) {
        // The count variants set only a limit and no time range. The time-range variants set only
        // a time range and no count.
        return PbBatteryV2.newBuilder().setDataLimit(PbDataLimit.newBuilder().setLimit(number)).build();
    }

    
    
    /**
     * Request feature data in a time limit range.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     */
    public static final PbTemperature requestTemperatureInDuration(long from, long to) {
        PbTemperature.Builder pbTemperature = PbTemperature.newBuilder();
        PbDataLimit dataLimit = createDataLimitWithRange(from, to);
        return pbTemperature.setDataLimit(dataLimit).build();
    }
    
    /**
     * Request feature data a number of data nearest to present.
     * 
     * @param number number of data to be sent
     */
    public static final PbTemperature requestTemperatureWithNumber(long number) {
        return PbTemperature.newBuilder().setDataLimit(PbDataLimit.newBuilder().setLimit(number)).build();
    }

    
    
    /**
     * Request feature data in a time limit range.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     */
    public static final PbHumidity requestHumidityInDuration(long from, long to) {
        PbHumidity.Builder pbHumidity = PbHumidity.newBuilder();
        PbDataLimit dataLimit = createDataLimitWithRange(from, to);
        return pbHumidity.setDataLimit(dataLimit).build();
    }
    
    /**
     * Request feature data a number of data nearest to present.
     * 
     * @param number number of data to be sent
     */
    public static PbHumidity requestHumidityWithNumber(long number) {
        return PbHumidity.newBuilder().setDataLimit(PbDataLimit.newBuilder().setLimit(number)).build();
    }

    
    
    /**
     * Request feature data in a time limit range.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     */
    public static final PbSwitch requestSwitchInDuration(long from, long to) {
        PbSwitch.Builder pbSwitch = PbSwitch.newBuilder();
        PbDataLimit dataLimit = createDataLimitWithRange(from, to);
        return pbSwitch.setDataLimit(dataLimit).build();
    }
    
    /**
     * Request feature data a number of data nearest to present.
     * 
     * @param number number of data to be sent
     */
    public static final PbSwitch requestSwitchWithNumber(long number) {
        return PbSwitch.newBuilder().setDataLimit(PbDataLimit.newBuilder().setLimit(number)).build();
    }

    
    
    /**
     * Request feature data in a time limit range.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     */
    public static final PbPicture requestPictureInDuration(long from, long to) {
        PbPicture.Builder pbPicture = PbPicture.newBuilder();
        PbDataLimit dataLimit = createDataLimitWithRange(from, to);
        return pbPicture.setDataLimit(dataLimit).build();
    }
    
    /**
     * Request feature data a number of data nearest to present.
     * 
     * @param number number of data to be sent
     */
    public static final PbPicture requestPictureWithNumber(long number) {
        return PbPicture.newBuilder().setDataLimit(PbDataLimit.newBuilder().setLimit(number)).build();
    }

    
    
    /**
     * Request feature data in a time limit range.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     */
    public static final PbVideo requestVideoInDuration(long from, long to) {
        PbVideo.Builder pbVideo = PbVideo.newBuilder();
        PbDataLimit dataLimit = createDataLimitWithRange(from, to);
        return pbVideo.setDataLimit(dataLimit).build();
    }
    
    /**
     * Request feature data a number of data nearest to present.
     * 
     * @param number number of data to be sent
     */
    public static final PbVideo requestVideoWithNumber(long number) {
        return PbVideo.newBuilder().setDataLimit(PbDataLimit.newBuilder().setLimit(number)).build();
    }

    
    
    /**
     * Request feature data in a time limit range.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     */
    public static final PbMotion requestMotionInDuration(long from, long to) {
        PbMotion.Builder pbMotion = PbMotion.newBuilder();
        PbDataLimit dataLimit = createDataLimitWithRange(from, to);
        return pbMotion.setDataLimit(dataLimit).build();
    }
    
    /**
     * Request feature data a number of data nearest to present.
     * 
     * @param number number of data to be sent
     */
    public static final PbMotion requestMotionWithNumber(long number) {
        return PbMotion.newBuilder().setDataLimit(PbDataLimit.newBuilder().setLimit(number)).build();
    }

    
    
    /**
     * Request feature data in a time limit range.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     */
    public static final PbPresence requestPresenceInDuration(long from, long to) {
        PbPresence.Builder pbPresence = PbPresence.newBuilder();
        PbDataLimit dataLimit = createDataLimitWithRange(from, to);
        return pbPresence.setDataLimit(dataLimit).build();
    }
    
    /**
     * Request feature data a number of data nearest to present.
     * 
     * @param number number of data to be sent
     */
    public static final PbPresence requestPresenceWithNumber(long number) {
        return PbPresence.newBuilder().setDataLimit(PbDataLimit.newBuilder().setLimit(number)).build();
    }

    
    
    /**
     * Request feature data in a time limit range.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     */
    public static final PbMagnet requestMagnetInDuration(long from, long to) {
        PbMagnet.Builder pbMagnet = PbMagnet.newBuilder();
        PbDataLimit dataLimit = createDataLimitWithRange(from, to);
        return pbMagnet.setDataLimit(dataLimit).build();
    }
    
    /**
     * Request feature data a number of data nearest to present.
     * 
     * @param number number of data to be sent
     */
    public static final PbMagnet requestMagnetWithNumber(long number) {
        return PbMagnet.newBuilder().setDataLimit(PbDataLimit.newBuilder().setLimit(number)).build();
    }

    
    
    /**
     * Request feature data in a time limit range.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     */
    public static final PbSiren requestSirenInDuration(long from, long to) {
        PbSiren.Builder pbSiren = PbSiren.newBuilder();
        PbDataLimit dataLimit = createDataLimitWithRange(from, to);
        return pbSiren.setDataLimit(dataLimit).build();
    }
    
    /**
     * Request feature data a number of data nearest to present.
     * 
     * @param number number of data to be sent
     */
    public static final PbSiren requestSirenWithNumber(long number) {
        return PbSiren.newBuilder().setDataLimit(PbDataLimit.newBuilder().setLimit(number)).build();
    }

    
    
    /**
     * Request feature data in a time limit range.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     */
    public static final PbPower requestPowerInDuration(long from, long to) {
        PbPower.Builder pbPower = PbPower.newBuilder();
        PbDataLimit dataLimit = createDataLimitWithRange(from, to);
        return pbPower.setDataLimit(dataLimit).build();
    }
    
    /**
     * Request feature data a number of data nearest to present.
     * 
     * @param number number of data to be sent
     */
    public static final PbPower requestPowerWithNumber(long number) {
        return PbPower.newBuilder().setDataLimit(PbDataLimit.newBuilder().setLimit(number)).build();
    }

    
    
    /**
     * Request feature data in a time limit range.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     */
    public static final PbRf433Replay requestRf433InDuration(long from, long to) {
        PbRf433Replay.Builder pbRf433Replay = PbRf433Replay.newBuilder();
        PbDataLimit dataLimit = createDataLimitWithRange(from, to);
        return pbRf433Replay.setDataLimit(dataLimit).build();
    }
    
    /**
     * Request feature data a number of data nearest to present.
     * 
     * @param number number of data to be sent
     */
    public static final PbRf433Replay requestRf433WithNumber(long number) {
        return PbRf433Replay.newBuilder().setDataLimit(PbDataLimit.newBuilder().setLimit(number)).build();
    }

    
    
    /**
     * Request feature data in a time limit range.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     */
    public static final PbRfy requestRfyInDuration(long from, long to) {
        PbRfy.Builder pbRfy = PbRfy.newBuilder();
        PbDataLimit dataLimit = createDataLimitWithRange(from, to);
        return pbRfy.setDataLimit(dataLimit).build();
    }
    
    /**
     * Request feature data a number of data nearest to present.
     * 
     * @param number number of data to be sent
     */
    public static final PbRfy requestRfyWithNumber(long number) {
        return PbRfy.newBuilder().setDataLimit(PbDataLimit.newBuilder().setLimit(number)).build();
    }

    
    
    /**
     * Request feature data in a time limit range.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     */
    public static final PbDeviceAudioPlayer requestLocalAudioInDuration(long from, long to) {
        PbDeviceAudioPlayer.Builder pbAudioPlayer = PbDeviceAudioPlayer.newBuilder();
        PbDataLimit dataLimit = createDataLimitWithRange(from, to);
        return pbAudioPlayer.setDataLimit(dataLimit).build();
    }
    
    /**
     * Request feature data a number of data nearest to present.
     * 
     * @param number number of data to be sent
     */
    public static final PbDeviceAudioPlayer requestLocalAudioWithNumber(long number) {
        return PbDeviceAudioPlayer.newBuilder().setDataLimit(PbDataLimit.newBuilder().setLimit(number)).build();
    }

    
    
    /**
     * @param from start time in ms (in epoch) in UTC.
     * @param to can be 0 to ask all until now. Then, no need to specify TimeRangeTo in protobuf message.
     */
    private static final PbDataLimit createDataLimitWithRange(long from, long to) {
        // The same time-range construction is repeated inline in the send methods. Keep the
        // TO_PRESENT handling identical in all of them so "to = 0" means the same thing
        // everywhere.
        PbDataLimit.Builder builder = PbDataLimit.newBuilder();
        PbTimeRange.Builder timeRangeBuilder = PbTimeRange.newBuilder();
        timeRangeBuilder.setFrom(from);
        // When "to" is TO_PRESENT the field stays unset rather than being sent as 0. An unset "to"
        // is how "up to now" is expressed.
        if (to != TO_PRESENT) {
            timeRangeBuilder.setTo(to);
        }
        builder.setTimeRange(timeRangeBuilder);
        return builder.build();
    }

    
    /**
     * Send history request for all features of a peripheral.
     * 
     * @param from time in ms (in epoch) in UTC, must not be 0
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     * @return true only if the query could be sent (i.e. success), false otherwise
     */
    public boolean sendHistoryRequestForPeripheral(IPeripheral peripheral, long from, long to){
        
        // A null peripheral sends nothing and counts as not sent in
        // sendHistoryRequestForAllPeripherals.
        if (peripheral == null) {
            return false;
        }
        
        // A zero start time is rejected here. The rule and notification variants pass "from"
        // through unchecked.
        if (from == 0) {
            return false;
        }
        
        // The order check applies only when an end time is given, because 0 stands for the present
        // and would always be smaller than "from".
        if (to != 0) {
            if (from > to) {
                return false;
            }
        }
        
        // The peripheral message carries its own history limit alongside the per-feature limits
        // below. Both use the same from/to, so they cannot disagree.
        PbPeripheral.Builder pbPeripheral = PbPeripheral.newBuilder().setUid(peripheral.getUid());

        PbDataLimit.Builder builder = PbDataLimit.newBuilder();
        PbTimeRange.Builder timeRangeBuilder = PbTimeRange.newBuilder();
        timeRangeBuilder.setFrom(from);
        if (to != TO_PRESENT) {
            timeRangeBuilder.setTo(to);
        }
        builder.setTimeRange(timeRangeBuilder);
        pbPeripheral.setHistoryLimit(builder);
        
        // A peripheral with no features still sends a query carrying only the peripheral-level
        // history limit.
        Collection<IFeature> features = peripheral.getFeatures();
        // Each feature type maps to one field of PbPeripheral. If two features share a type, the
        // later one overwrites the earlier, which is harmless because the values are equal.
        for (IFeature feature : features) {
            switch (feature.getType()) {
            case TEMPERATURE:
                pbPeripheral.setTemperature(requestTemperatureInDuration(from, to));
                break;
            case HUMIDITY:
                pbPeripheral.setHumidity(requestHumidityInDuration(from, to));
                break;
            case SWITCH:
                pbPeripheral.setSwitch(requestSwitchInDuration(from, to));
                break;
            case PICTURE:
                pbPeripheral.setPicture(requestPictureInDuration(from, to));
                break;
            case VIDEO:
                pbPeripheral.setVideo(requestVideoInDuration(from, to));
                break;
            case MOTION:
                pbPeripheral.setMotion(requestMotionInDuration(from, to));
                break;
            case PRESENCE:
                pbPeripheral.setPresence(requestPresenceInDuration(from, to));
                break;
            case MAGNETICSWITCH:
                pbPeripheral.setMagnet(requestMagnetInDuration(from, to));
                break;
            case POWER:
                pbPeripheral.setPower(requestPowerInDuration(from, to));
                break;
            case SIREN:
                pbPeripheral.setSiren(requestSirenInDuration(from, to));
                break;
            case BATTERYV2:
                pbPeripheral.setBatteryV2(requestBatteryInDuration(from, to));
                break;
            case RF433REPLAY:
                pbPeripheral.setRf433Replay(requestRf433InDuration(from, to));
                break;
            case RFY:
                pbPeripheral.setRfy(requestRfyInDuration(from, to));
                break;
            case AUDIOPLAYER:
                pbPeripheral.setDeviceAudioPlayer(requestLocalAudioInDuration(from, to));
                break;
            // Feature types not listed get no per-feature request. A newly added type needs a case
            // here and in the count-based variant.
            default:
                break;
            }
        }
        
        // Nothing here catches a failure from send(). The true below only means the query was
        // handed to PeripheralManager, not that the server answered.
        PbQuery query = Queries.newGetQuery(pbPeripheral.build());
        PeripheralManager.getInstance().send(query);
        
        return true;
        
    }
    
    /**
     * Send history request for all features of a peripheral.
     * 
     * @param numberLimit number of data to be sent
     * @return true only if the query could be sent (i.e. success), false otherwise
     */
    public boolean sendHistoryRequestForPeripheral(IPeripheral peripheral, long numberLimit){
        
        // Only null is rejected. numberLimit is sent as is, so 0 or negative values reach the
        // server unchanged.
        if (peripheral == null) {
            return false;
        }
        
        PbPeripheral.Builder pbPeripheral = PbPeripheral.newBuilder().setUid(peripheral.getUid());

        // The same count is applied both at peripheral level and to each feature below.
        PbDataLimit.Builder builder = PbDataLimit.newBuilder();
        builder.setLimit(numberLimit);
        pbPeripheral.setHistoryLimit(builder);
        
        // Mirrors the time-range variant case for case. Keep both switches in step when feature
        // types change.
        Collection<IFeature> features = peripheral.getFeatures();
        for (IFeature feature : features) {
            switch (feature.getType()) {
            case TEMPERATURE:
                pbPeripheral.setTemperature(requestTemperatureWithNumber(numberLimit));
                break;
            case HUMIDITY:
                pbPeripheral.setHumidity(requestHumidityWithNumber(numberLimit));
                break;
            case SWITCH:
                pbPeripheral.setSwitch(requestSwitchWithNumber(numberLimit));
                break;
            case PICTURE:
                pbPeripheral.setPicture(requestPictureWithNumber(numberLimit));
                break;
            case VIDEO:
                pbPeripheral.setVideo(requestVideoWithNumber(numberLimit));
                break;
            case MOTION:
                pbPeripheral.setMotion(requestMotionWithNumber(numberLimit));
                break;
            case PRESENCE:
                pbPeripheral.setPresence(requestPresenceWithNumber(numberLimit));
                break;
            case MAGNETICSWITCH:
                pbPeripheral.setMagnet(requestMagnetWithNumber(numberLimit));
                break;
            case POWER:
                pbPeripheral.setPower(requestPowerWithNumber(numberLimit));
                break;
            case SIREN:
                pbPeripheral.setSiren(requestSirenWithNumber(numberLimit));
                break;
            case BATTERYV2:
                pbPeripheral.setBatteryV2(requestBatteryWithNumber(numberLimit));
                break;
            case RF433REPLAY:
                pbPeripheral.setRf433Replay(requestRf433WithNumber(numberLimit));
                break;
            case RFY:
                pbPeripheral.setRfy(requestRfyWithNumber(numberLimit));
                break;
            case AUDIOPLAYER:
                pbPeripheral.setDeviceAudioPlayer(requestLocalAudioWithNumber(numberLimit));
                break;
            default:
                break;
            }
        }
        
        PbQuery query = Queries.newGetQuery(pbPeripheral.build());
        PeripheralManager.getInstance().send(query);
        
        return true;
        
    }
    
    /**
     * Send history request for all features of all paired peripherals.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     * @return number of queries sent
     */
    public int sendHistoryRequestForAllPeripherals(long from, long to) {
        // Only paired peripherals are asked for history, so the count returned is at most the
        // number of paired peripherals.
        List<IPeripheral> peripherals = PeripheralManager.getInstance().filterPeripherals(PeripheralFilters.CONDITION_ISPAIRED);
        
        int sentNumber = 0;
        
        // Peripherals rejected by the argument checks are skipped silently and do not increase the
        // count. With an invalid from/to the result is 0 even though peripherals exist.
        for (IPeripheral peripheral: peripherals) {
            if (sendHistoryRequestForPeripheral(peripheral, from, to)) {
                sentNumber++;
            }
        }
        
        return sentNumber;
    }
    
    /**
     * Send history request for all features of all paired peripherals.
     * 
     * @param numberLimit number of data to be sent
     * @return number of queries sent
     */
    public int sendHistoryRequestForAllPeripherals(long numberLimit) {
        List<IPeripheral> peripherals = PeripheralManager.getInstance().filterPeripherals(PeripheralFilters.CONDITION_ISPAIRED);
        
        int sentNumber = 0;
        
        for (IPeripheral peripheral: peripherals) {
            if (sendHistoryRequestForPeripheral(peripheral, numberLimit)) {
                sentNumber++;
            }
        }
        
        return sentNumber;
    }
    
    /**
     * Send history request for a rule.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     * @return true only if the query could be sent (i.e. success), false otherwise
     */
    public boolean sendHistoryRequestForRule(IRule rule, long from, long to) {
        
        if (rule == null) {
            return false;
        }
        
        // Rules are identified by id, unlike peripherals, which use their uid.
        PbRule.Builder pbRule = PbRule.newBuilder().setId(rule.getId());

        // Unlike the peripheral variant, from = 0 or from > to is not rejected here and goes to
        // the server as given.
        PbDataLimit.Builder builder = PbDataLimit.newBuilder();
        PbTimeRange.Builder timeRangeBuilder = PbTimeRange.newBuilder();
        timeRangeBuilder.setFrom(from);
        if (to != TO_PRESENT) {
            timeRangeBuilder.setTo(to);
        }
        builder.setTimeRange(timeRangeBuilder);
        pbRule.setHistoryLimit(builder);
        
        PbQuery query = Queries.newGetQuery(pbRule.build());
        PeripheralManager.getInstance().send(query);

        return true;
    }
    
    /**
     * Send history request for a rule.
     * 
     * @param numberLimit number of data to be sent
     * @return true only if the query could be sent (i.e. success), false otherwise
     */
    public boolean sendHistoryRequestForRule(IRule rule, long numberLimit) {
        
        // numberLimit is not checked; any value is forwarded.
        if (rule == null) {
            return false;
        }
        
        PbRule.Builder pbRule = PbRule.newBuilder().setId(rule.getId());

        PbDataLimit.Builder builder = PbDataLimit.newBuilder();
        builder.setLimit(numberLimit);
        pbRule.setHistoryLimit(builder);
        
        PbQuery query = Queries.newGetQuery(pbRule.build());
        PeripheralManager.getInstance().send(query);
        
        return true;
    }
    
    /**
     * Send history request for all rules.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     * @return number of queries sent
     */
    public int sendHistoryRequestForAllRules(long from, long to) {
        
        int sentNumber = 0;
        
        // One query per rule. A null entry would be skipped by the null check and not counted.
        for (IRule rule: PeripheralManager.getInstance().getRules()) {
            if (sendHistoryRequestForRule(rule, from, to)) {
                sentNumber ++;
            }
        }
        
        return sentNumber;
    }
    
    /**
     * Send history request for all rules.
     * 
     * @param numberLimit number of data to be sent
     * @return number of queries sent
     */
    public int sendHistoryRequestForAllRules(long numberLimit) {
        
        int sentNumber = 0;
        
        for (IRule rule: PeripheralManager.getInstance().getRules()) {
            if (sendHistoryRequestForRule(rule, numberLimit)) {
                sentNumber ++;
            }
        }
        
        return sentNumber;
    }
    
    public int sendHistoryRequestForNotifications(long from, long to) {
        // Notification history is a single query for all notifications, not one per peripheral or
        // rule.
        PbNotificationHistory.Builder pbHistory = PbNotificationHistory.newBuilder();
        PbDataLimit.Builder builder = PbDataLimit.newBuilder();
        PbTimeRange.Builder timeRangeBuilder = PbTimeRange.newBuilder();
        timeRangeBuilder.setFrom(from);
        if (to != TO_PRESENT) {
            timeRangeBuilder.setTo(to);
        }
        builder.setTimeRange(timeRangeBuilder);
        pbHistory.setHistoryLimit(builder);
        
        PbQuery query = Queries.newGetQuery(pbHistory.build());
        PeripheralManager.getInstance().send(query);

        // Always counts as one sent query; there is no failure path in this method.
        return 1;
    }
    
    public int sendHistoryRequestForNotifications(long numberLimit) {
        PbNotificationHistory.Builder pbHistory = PbNotificationHistory.newBuilder();

        PbDataLimit.Builder builder = PbDataLimit.newBuilder();
        builder.setLimit(numberLimit);
        pbHistory.setHistoryLimit(builder);
        
        PbQuery query = Queries.newGetQuery(pbHistory.build());
        PeripheralManager.getInstance().send(query);

        // Always counts as one sent query, whatever numberLimit is.
        return 1;
    }
    
    /**
     * Ask all history for all peripherals, for all rules and for notifications.
     * 
     * @param from time in ms (in epoch) in UTC
     * @param to time in ms (in epoch) in UTC. 0 = now (all events to present).
     * @return number of queries sent
     */
    public int sendHistoryRequestForAll(long from, long to) {
        
        int sentNumber = 0;
        
        // Sent in the order peripherals, rules, then notifications. The total is the sum of
        // queries actually handed over, so with no paired peripherals and no rules it is still 1
        // because of notifications.
        sentNumber += sendHistoryRequestForAllPeripherals(from, to);
        sentNumber += sendHistoryRequestForAllRules(from, to);
        sentNumber += sendHistoryRequestForNotifications(from, to);
        
        return sentNumber;
    }
    
    /**
     * Ask all history for all peripherals, for all rules and for notifications.
     * 
     * @param numberLimit number of data to be sent
     * @return number of queries sent
     */
    public int sendHistoryRequestForAll(long numberLimit) {
        
        int sentNumber = 0;
        
        sentNumber += sendHistoryRequestForAllPeripherals(numberLimit);
        sentNumber += sendHistoryRequestForAllRules(numberLimit);
        sentNumber += sendHistoryRequestForNotifications(numberLimit);
        
        return sentNumber;
    }
    
    /**
     * Returns the shared, possibly recomputed count, not the constant minimum.
     */
    public static long getHistoryNumberOfEachFeature() {
        return REQUEST_NUMBER;
    }
    
    /**
     * Dynamically determine the number of data of each feature to request.
     * <p>
     * Weather and power peripherals weigh 10, all other peripherals weigh 1.
     * If the total weight reaches 100, the minimum number is used; otherwise
     * the number grows as the total weight gets smaller.
     * 
     * @param peripherals The peripherals used to compute
     */
    private void determineHistoryNumberDynamically(List<IPeripheral> peripherals) {
        
        // Counts the peripherals that weigh 10; the rest are derived from the list size below.
        int numerousNumber = 0;
        
        for (IPeripheral peripheral : peripherals) {
            PeripheralType type = peripheral.getType();
            // A type found in both sets still counts once, because the two checks are joined by
            // ||.
            if (PeripheralType.WEATHER_SET.contains(type) || PeripheralType.POWER_SET.contains(type))
                numerousNumber++;
        }
        
        int peripheralNumber = peripherals.size();
        int littleNumber = peripheralNumber - numerousNumber;
        
        // Each weather or power peripheral adds 10 and every other peripheral adds 1, e.g. 3
        // weather plus 20 others gives 30 + 20 = 50.
        int result = numerousNumber * 10 + littleNumber * 1;
        // An empty list gives result 0, so 100.0f/0 is positive infinity and the int cast clamps
        // it to Integer.MAX_VALUE. Otherwise the value is truncated toward zero, e.g. result 50
        // gives 10 * (1 + 2) = 30, result 20 gives 60 and result 99 gives 20. At 100 the value
        // drops straight to 10.
        if (result >= 100) {
            REQUEST_NUMBER = REQUEST_MINIMUM_NUMBER;
        } else {
            
            // R(x) = 10 * (1 + 100/x)
            REQUEST_NUMBER = (int) (REQUEST_MINIMUM_NUMBER * (1.0f + 100.0f/result));
        }
        
    }

}
