/*
 * Maps the protocol buffer's PbRfyCmd to a plain Java enum whose four constants correspond one to
 * one by name, with conversions both ways and lookup by ordinal.
 */
package com.raltatro.athome.lib.protocol;

import com.raltatro.athome.lib.protocol.AppProtocol.PbRfy.PbRfyCmd;

/**
 * \brief This class is a Java-friendly wrapper around PbRfy.PbRfyCmd enum provided by Protocol Buffer.
 */
public enum RfyCmd {
    CMD_RFY_ON_UP,
    CMD_RFY_OFF_DOWN,
    CMD_RFY_PROG,
    CMD_RFY_MY_DIM;

    public PbRfyCmd toPbRfyCmd() {
        PbRfyCmd cmd;

        switch (this) {
        case CMD_RFY_ON_UP:
            cmd = PbRfyCmd.CMD_RFY_ON_UP;
            break;
        case CMD_RFY_OFF_DOWN:
            cmd = PbRfyCmd.CMD_RFY_OFF_DOWN;
            break;
        case CMD_RFY_PROG:
            cmd = PbRfyCmd.CMD_RFY_PROG;
            break;
        case CMD_RFY_MY_DIM:
            cmd = PbRfyCmd.CMD_RFY_MY_DIM;
            break;
        // Every constant has a case above, so this branch only satisfies definite assignment of
        // cmd.
        default:
            cmd = PbRfyCmd.CMD_RFY_ON_UP;
            break;
        }

        return cmd;
    }

    public static RfyCmd fromPbRfyCmd(PbRfyCmd pbcmd, RfyCmd defaultValue) {
        RfyCmd cmd = defaultValue;

        // Any PbRfyCmd without a case here leaves cmd as defaultValue; a null pbcmd throws
        // NullPointerException.
        switch (pbcmd) {
        case CMD_RFY_ON_UP:
            cmd = CMD_RFY_ON_UP;
            break;
        case CMD_RFY_OFF_DOWN:
            cmd = CMD_RFY_OFF_DOWN;
            break;
        case CMD_RFY_PROG:
            cmd = CMD_RFY_PROG;
            break;
        case CMD_RFY_MY_DIM:
            cmd = CMD_RFY_MY_DIM;
            break;
        }

        return cmd;
    }

    /**
     * Ordinals follow declaration order, so 2 gives CMD_RFY_PROG; values outside 0..3 yield
     * CMD_RFY_ON_UP.
     */
    public static RfyCmd convertfrom(int i){
        for(RfyCmd t: RfyCmd.values()) {
            if(t.ordinal()==i) {
                return t;
            }
        }
        return CMD_RFY_ON_UP;
    }

}
