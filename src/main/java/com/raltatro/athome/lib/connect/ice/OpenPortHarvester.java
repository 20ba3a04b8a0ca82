/*
 * Adds, for each IPv4 UDP host candidate of a component, a server-reflexive candidate that pairs
 * one fixed external address with that host candidate's port, as if a STUN server had reported
 * that mapping. ICE harvesting calls harvest with the component, and createCandidate builds each
 * mapped candidate. Only the candidates the component accepts are returned.
 */
package com.raltatro.athome.lib.connect.ice;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.CandidateExtendedType;
import org.ice4j.ice.Component;
import org.ice4j.ice.HostCandidate;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.ServerReflexiveCandidate;
import org.ice4j.ice.harvest.CandidateHarvester;

public class OpenPortHarvester extends CandidateHarvester {

    private static final Logger logger = Logger.getLogger(OpenPortHarvester.class.getName());
    private final InetSocketAddress mExternalAddress;

    public OpenPortHarvester(InetSocketAddress external) {
        mExternalAddress = external;
    }

    @Override
    public synchronized Collection<LocalCandidate> harvest(Component cmp) {

        Collection<LocalCandidate> rv = new HashSet<>();

        logger.info("Begin Open Port harvesting");

        try {
            List<LocalCandidate> newCandidates = new ArrayList<>();

            // Reads the component's current candidates, so host candidates must already be present
            // when this runs; with none, the result is an empty set.
            List<LocalCandidate> lcands = cmp.getLocalCandidates();
            for (LocalCandidate lcand : lcands) {
                if (!(lcand instanceof HostCandidate))
                    continue;
                if (lcand.getTransport() != Transport.UDP)
                    continue;

                HostCandidate haddr = (HostCandidate) lcand;
                if (haddr.getHostAddress().isIPv6()) {
                    continue;
                }

                LocalCandidate candidate = createCandidate(haddr, mExternalAddress.getAddress(), cmp);
                logger.info("Add open port mapping: " + haddr.getHostAddress() + " -> " + mExternalAddress.getAddress() + ":" + haddr.getHostAddress().getPort());
                newCandidates.add(candidate);
            }

            for (LocalCandidate cand : newCandidates) {
                // A candidate the component rejects is left out of the returned set.
                if (cmp.addLocalCandidate(cand)) {
                    rv.add(cand);
                }
            }
        } catch (Throwable t) {
            // Any failure stops the loop but still returns the candidates added so far.
            logger.info("Exception while gathering open port candidates: " + t);
        }
        return rv;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    public LocalCandidate createCandidate(HostCandidate local, InetAddress externalAddress, Component component) throws Exception {
        // external address with the host candidate's port
        TransportAddress addr = new TransportAddress(
                externalAddress,
                local.getTransportAddress().getPort(),
                local.getTransport());
        // The external address fills both address arguments, and the host candidate is passed as
        // the related candidate.
        ServerReflexiveCandidate fakeSRFLXCand = new ServerReflexiveCandidate(
                addr,
                local,
                addr,
                CandidateExtendedType.STUN_SERVER_REFLEXIVE_CANDIDATE);
        // Marks the host candidate as the base, the local candidate whose socket sends for this
        // one.
        fakeSRFLXCand.setBase(local);
        logger.info("createCandidate: " + fakeSRFLXCand.getHostAddress());
        return fakeSRFLXCand;
    }
}
