package com.raltatro.athome.lib.connect.ice;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sdp.Attribute;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.ice.sdp.IceSdpUtils;
import org.opentelecoms.javax.sdp.NistSdpFactory;

/**
 * Turns an agent into its SDP (one media line per stream, named by the stream and its "mid") and
 * reads the peer's SDP and trickle updates ("a=mid:", "a=candidate:" lines) back into the agent.
 */
final class SdpUtils {

    private static final SdpFactory FACTORY = new NistSdpFactory();

    private SdpUtils() {
    }

    /**
     * Returns the local SDP: ICE credentials, options, and each stream with its candidates.
     */
    static String createSDPDescription(Agent agent) throws SdpException {
        SessionDescription sdess = FACTORY.createSessionDescription();
        IceSdpUtils.initSessionDescription(sdess, agent);
        return sdess.toString();
    }

    /**
     * Gives the agent's streams the peer's credentials and candidates, before the checks start.
     */
    static void parseSDP(Agent agent, String sdp) throws SdpException {
        SessionDescription sdess = FACTORY.createSessionDescription(sdp);
        String ufrag = sdess.getAttribute(IceSdpUtils.ICE_UFRAG);
        String password = sdess.getAttribute(IceSdpUtils.ICE_PWD);

        for (Object o : sdess.getMediaDescriptions(true)) {
            MediaDescription desc = (MediaDescription) o;
            String name = desc.getAttribute(IceSdpUtils.MID);
            IceMediaStream stream = agent.getStream(name != null ? name : desc.getMedia().getMediaType());
            if (stream == null)
                continue;

            // Media-level credentials take precedence over the session-level ones.
            String streamUfrag = desc.getAttribute(IceSdpUtils.ICE_UFRAG);
            String streamPassword = desc.getAttribute(IceSdpUtils.ICE_PWD);
            stream.setRemoteUfrag(streamUfrag != null ? streamUfrag : ufrag);
            stream.setRemotePassword(streamPassword != null ? streamPassword : password);

            for (Object a : desc.getAttributes(true)) {
                Attribute attribute = (Attribute) a;
                if ("candidate".equals(attribute.getName())) {
                    RemoteCandidate candidate = parseCandidate(attribute.getValue(), stream);
                    if (candidate != null)
                        candidate.getParentComponent().addRemoteCandidate(candidate);
                }
            }
        }
    }

    /**
     * Adds the candidates of a trickle update to the streams they name ("a=mid:"; the first
     * stream when none is named). "a=end-of-candidates" and other lines are skipped.
     */
    static void parseExtraCandidates(Agent agent, String sdp) {
        List<IceMediaStream> streams = agent.getStreams();
        IceMediaStream stream = streams.isEmpty() ? null : streams.get(0);
        Set<Component> updated = new HashSet<Component>();

        for (String line : sdp.split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith("a=" + IceSdpUtils.MID + ":")) {
                stream = agent.getStream(line.substring(line.indexOf(':') + 1).trim());
            } else if (line.startsWith("a=candidate:") && stream != null) {
                RemoteCandidate candidate = parseCandidate(line.substring("a=candidate:".length()), stream);
                if (candidate != null) {
                    candidate.getParentComponent().addUpdateRemoteCandidates(candidate);
                    updated.add(candidate.getParentComponent());
                }
            }
        }
        for (Component component : updated)
            component.updateRemoteCandidates();
    }

    /**
     * Reads "foundation component transport priority address port typ type [raddr a rport p]
     * [other name value pairs]"; returns null when the stream has no such component.
     */
    private static RemoteCandidate parseCandidate(String value, IceMediaStream stream) {
        String[] tokens = value.trim().split("\\s+");
        String foundation = tokens[0];
        int componentId = Integer.parseInt(tokens[1]);
        Transport transport = Transport.parse(tokens[2].toLowerCase());
        long priority = Long.parseLong(tokens[3]);
        String address = tokens[4];
        int port = Integer.parseInt(tokens[5]);
        CandidateType type = CandidateType.parse(tokens[7]);

        Component component = stream.getComponent(componentId);
        if (component == null)
            return null;

        String relatedAddress = null;
        int relatedPort = -1;
        String ufrag = null;
        for (int i = 8; i + 1 < tokens.length; i += 2) {
            if ("raddr".equals(tokens[i]))
                relatedAddress = tokens[i + 1];
            else if ("rport".equals(tokens[i]))
                relatedPort = Integer.parseInt(tokens[i + 1]);
            else if ("ufrag".equals(tokens[i]))
                ufrag = tokens[i + 1];
        }
        RemoteCandidate related = null;
        if (relatedAddress != null && relatedPort >= 0)
            related = component.findRemoteCandidate(new TransportAddress(relatedAddress, relatedPort, transport));

        return new RemoteCandidate(new TransportAddress(address, port, transport), component, type,
                foundation, priority, related, ufrag);
    }
}
