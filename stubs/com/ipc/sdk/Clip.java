// Made by make_clip.jsh (beside this file) for the camera SDK stand-in (FSApi): a clip made here.
package com.ipc.sdk;

import android.util.Base64;

/**
 * The clip FSApi streams: 8 H.264 key frames of 64x48 (SPS, PPS and an IDR slice each,
 * Annex B start codes) and 100 ms of 8000 Hz mono 16-bit PCM audio.
 */
final class Clip {

    static final byte[][] VIDEO_FRAMES = {
            decode("AAAAAWdCACj0I4gAAAABaM44gAAAAAFluEAaGMHAAEQ4b//+IAAIP4A8cAAQDn/DH//9f8Mf//1/wx///X/DGKAAIhz//9f8"
                    + "Mf//1/wx///X/DH//9f8MYoAAiHP//1/wx///X/DH//9f8Mf//1/4A=="),
            decode("AAAAAWdCACj0I4gAAAABaM44gAAAAAFluEAaGMHAAEQ8b//+IAAIPwA8cAAQD3/DGKAAJH///xwABEejgACB//wx///X/DH/"
                    + "/9f8MYoAAiHv//1/wxigACIf//8MAAQLwABASAAECaGAAWBwf/wx///X/DH//9f8MYoAAiHv//1/wxigACIf//8MAAQLwABA"
                    + "SAAECaGAAWBwf/wx///X/DH//9f+"),
            decode("AAAAAWdCACj0I4gAAAABaM44gAAAAAFluEAaGMUAAQ////jgACCtHAAEA//hjBwABEOAAEPL//+IAAIP4AAgxxAABAOABv+G"
                    + "P//6/4Y///r/hj//+v+GMHAAEQYAAQWv//4QAAgDADAAHgLhACcAwV/hj//+v+GP//6/4Y///r/hjBwABEGAAEFr//+EAAIA"
                    + "wAwAB4C4QAnAMFf4Y///r/hj//+v/A=="),
            decode("AAAAAWdCACj0I4gAAAABaM44gAAAAAFluEAaGMUAAQ////jgACCtHAAEA//hjBwABEPAAEPL//+IAAIPwAAgxxAABAPABv+G"
                    + "MUAASP///jgACI9HAAED//hj//+v+GP//6/4YwcAARBwABBa///hAACAOAMHFwgCc5v8MYoAAiH///DAAEC8AAQEgABAmhgA"
                    + "FgcH/8Mf//1/wx///X/DGDgACIOAAILX//8IAAQBwBg4uEATnN/hjFAAEQ///4YAAgXgACAkAAIE0JABA4F/4Y///r/w"),
            decode("AAAAAWdCACj0I4gAAAABaM44gAAAAAFluEAaGMUAAQ////jgACCtHAAEA//hj//+v+GMHAAEQ4AAQ8v//4gAAg/gACDHEAAE"
                    + "A4AG/4Y///r/hj//+v+GP//6/4YwcAARBgABBa///hAACAMAMAAeAuEAJwDBX+GP//6/4Y///r/hj//+v+GMHAAEQYAAQWv/"
                    + "/4QAAgDADAAHgLhACcAwV/hj//+v/A=="),
            decode("AAAAAWdCACj0I4gAAAABaM44gAAAAAFluEAaGMUAAQ////jgACCtHAAEA//hj//+v+GMHAAEQ8AAQ8v//4gAAg/AACDHEAAE"
                    + "A8AG/4YxQABI///+OAAIj0cAAQP/+GP//6/4Y///r/hjBwABEHAAEFr//+EAAIA4AwcXCAJzm/wxigACIf//8MAAQLwABASA"
                    + "AECaGAAWBwf/wx///X/DH//9f8MYOAAIg4AAgtf//wgABAHAGDi4QBOc3+GMUAARD///hgACBeAAICQAAgTQkAEDgX/w"),
            decode("AAAAAWdCACj0I4gAAAABaM44gAAAAAFluEAaGMUAAQ////jgACCtHAAEA//hj//+v+GP//6/4YwcAARDgABDy///iAACD+AA"
                    + "IMcQAAQDgAb/hj//+v+GP//6/4Y///r/hjBwABEGAAEFr//+EAAIAwAwAB4C4QAnAMFf4Y///r/hj//+v+GP//6/4YwcAARB"
                    + "gABBa///hAACAMAMAAeAuEAJwDBX/A=="),
            decode("AAAAAWdCACj0I4gAAAABaM44gAAAAAFluEAaGMUAAQ////jgACCtHAAEA//hj//+v+GP//6/4YwcAARDwABDy///iAACD8AA"
                    + "IMcQAAQDwAb/hj//+v+GP//6/4Y///r/hjBwABEHAAEFr//+EAAIA4AwcXCAJzm/wx///X/DH//9f8Mf//1/wxg4AAiDgACC"
                    + "1///CAAEAcAYOLhAE5zf8A==")
    };

    static final byte[] AUDIO = decode("AADwB/AOLBQFFyYXiRR/D6AIvADC+KPxN+wh6cDoHuv177L2iP6JBsYNYhOzFlUXNBWSEPoJNAIs+tTyCu1/6Zzofurr7l31"
                    + "Ef0cBY4MhBJKFm0XyhWUEUoLqgOc+xL08e3z6ZDo8+nx7RL0nPuqA0oLlBHKFW0XShaEEo4MHAUR/V316+5+6pzof+kK7dTy"
                    + "LPo0AvoJkhA0FVUXsxZiE8YNiQaI/rL29e8e68DoIek37KPxwvi8AKAIfw+JFCYXBRcsFPAO8AcAABD4EPHU6/vo2uh364Hw"
                    + "YPdE/z4HXQ7JE98WQBfiFAsQTgl4AXf5OvKe7E3pq+jM6m7vBvbM/dQFLA32EoEWZBeCFRURowrvAuT6cvN87bbpk+g26mzu"
                    + "tvRW/GQE7gsPEg0WcBcNFg8S7gtkBFb8tvRs7jbqk+i26XztcvPk+u8CowoVEYIVZBeBFvYSLA3UBcz9BvZu78zqq+hN6Z7s"
                    + "OvJ3+XgBTgkLEOIUQBffFskTXQ4+B0T/YPeB8Hfr2uj76NTrEPEQ+AAA8AfwDiwUBRcmF4kUfw+gCLwAwvij8TfsIenA6B7r"
                    + "9e+y9oj+iQbGDWITsxZVFzQVkhD6CTQCLPrU8grtf+mc6H7q6+5d9RH9HAWODIQSShZtF8oVlBFKC6oDnPsS9PHt8+mQ6PPp"
                    + "8e0S9Jz7qgNKC5QRyhVtF0oWhBKODBwFEf1d9evufuqc6H/pCu3U8iz6NAL6CZIQNBVVF7MWYhPGDYkGiP6y9vXvHuvA6CHp"
                    + "N+yj8cL4vACgCH8PiRQmFwUXLBTwDvAHAAAQ+BDx1Ov76Nrod+uB8GD3RP8+B10OyRPfFkAX4hQLEE4JeAF3+TrynuxN6avo"
                    + "zOpu7wb2zP3UBSwN9hKBFmQXghUVEaMK7wLk+nLzfO226ZPoNups7rb0VvxkBO4LDxINFnAXDRYPEu4LZARW/Lb0bO426pPo"
                    + "tul87XLz5PrvAqMKFRGCFWQXgRb2EiwN1AXM/Qb2bu/M6qvoTeme7Dryd/l4AU4JCxDiFEAX3xbJE10OPgdE/2D3gfB369ro"
                    + "++jU6xDxEPgAAPAH8A4sFAUXJheJFH8PoAi8AML4o/E37CHpwOge6/XvsvaI/okGxg1iE7MWVRc0FZIQ+gk0Aiz61PIK7X/p"
                    + "nOh+6uvuXfUR/RwFjgyEEkoWbRfKFZQRSguqA5z7EvTx7fPpkOjz6fHtEvSc+6oDSguUEcoVbRdKFoQSjgwcBRH9XfXr7n7q"
                    + "nOh/6Qrt1PIs+jQC+gmSEDQVVRezFmITxg2JBoj+svb17x7rwOgh6Tfso/HC+LwAoAh/D4kUJhcFFywU8A7wBwAAEPgQ8dTr"
                    + "++ja6HfrgfBg90T/PgddDskT3xZAF+IUCxBOCXgBd/k68p7sTemr6Mzqbu8G9sz91AUsDfYSgRZkF4IVFRGjCu8C5Ppy83zt"
                    + "tumT6DbqbO629Fb8ZATuCw8SDRZwFw0WDxLuC2QEVvy29GzuNuqT6LbpfO1y8+T67wKjChURghVkF4EW9hIsDdQFzP0G9m7v"
                    + "zOqr6E3pnuw68nf5eAFOCQsQ4hRAF98WyRNdDj4HRP9g94Hwd+va6Pvo1OsQ8RD4AADwB/AOLBQFFyYXiRR/D6AIvADC+KPx"
                    + "N+wh6cDoHuv177L2iP6JBsYNYhOzFlUXNBWSEPoJNAIs+tTyCu1/6Zzofurr7l31Ef0cBY4MhBJKFm0XyhWUEUoLqgOc+xL0"
                    + "8e3z6ZDo8+nx7RL0nPuqA0oLlBHKFW0XShaEEo4MHAUR/V316+5+6pzof+kK7dTyLPo0AvoJkhA0FVUXsxZiE8YNiQaI/rL2"
                    + "9e8e68DoIek37KPxwvi8AKAIfw+JFCYXBRcsFPAO8AcAABD4EPHU6/vo2uh364HwYPdE/z4HXQ7JE98WQBfiFAsQTgl4AXf5"
                    + "OvKe7E3pq+jM6m7vBvbM/dQFLA32EoEWZBeCFRURowrvAuT6cvN87bbpk+g26mzutvRW/GQE7gsPEg0WcBcNFg8S7gtkBFb8"
                    + "tvRs7jbqk+i26XztcvPk+u8CowoVEYIVZBeBFvYSLA3UBcz9BvZu78zqq+hN6Z7sOvJ3+XgBTgkLEOIUQBffFskTXQ4+B0T/"
                    + "YPeB8Hfr2uj76NTrEPEQ+A==");

    private static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    private Clip() {
    }
}
