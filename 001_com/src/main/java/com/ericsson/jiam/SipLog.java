/*
 * Defines bit flags for SIP-stack modules, formats wall-clock timestamps, and sends log messages
 * to a Log named after a module. Each log method tests the module against ALL_FLAGS, maps it to a
 * name with moduleName, creates a Log by that name on every call, and writes at level 5 through a
 * different Log method.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.log.Log;

import java.util.Calendar;

public class SipLog {

        /**
         * Each module flag is a distinct single bit so flags can be masked; NONE has no bit set
         * and ALL sets all 32, which makes it -1 as an int.
         */
        public static final int NONE = 0x00000000;
        public static final int APPLICATION = 0x00000001;
        public static final int MIDDLEWARE = 0x00000002;
        public static final int SESSION = 0x00000004;
        public static final int DIALOG = 0x00000008;
        public static final int P2P_ENGINE = 0x00000010;
        public static final int CORE = 0x00000020;
        public static final int TRANSACTION = 0x00000040;
        public static final int TRANSPORT = 0x00000080;
        public static final int CONNECTION = 0x00000100;
        public static final int MESSAGES = 0x00000200;
        public static final int ALL = 0xffffffff;
        
        /**
         * Mask applied by the log methods; since it equals ALL, the AND leaves any module value
         * unchanged.
         */
        public static final int ALL_FLAGS = ALL;

        /**
         * Builds HH:mm:ss.SSS in 24-hour time by left-padding each field with zeros, e.g. 9 h, 5
         * min, 3 s, 7 ms gives 09:05:03.007; each field is read from its own Calendar instance.
         */
        public static String timestamp(){
                String hh = Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                while(hh.length()<2){
                        hh = "0"+hh;
                }
                String mm = Integer.toString(Calendar.getInstance().get(Calendar.MINUTE));
                while(mm.length()<2){
                        mm = "0"+mm;
                }
                String ss = Integer.toString(Calendar.getInstance().get(Calendar.SECOND));
                while(ss.length()<2){
                        ss = "0"+ss;
                }
                String ms = Integer.toString(Calendar.getInstance().get(Calendar.MILLISECOND));
                while(ms.length()<3){
                        ms = "0"+ms;
                }
                return hh+":"+mm+":"+ss+"."+ms;
        }
        
        /**
         * Matches exact values only, so a combined mask such as MIDDLEWARE|SESSION (0x6) yields
         * Unknown.
         */
        public static String moduleName(int module){
                String ret;
                switch(module){
                case ALL:
                        ret = "SipAll";
                        break;
                case NONE:
                        ret = "SipNone";
                        break;
                case APPLICATION:
                        ret = "SipApplication";
                        break;
                case MIDDLEWARE:
                        ret = "SipMiddleware";
                        break;
                case SESSION:
                        ret = "SipSession";
                        break;
                case DIALOG:
                        ret = "SipDialog";
                        break;
                case P2P_ENGINE:
                        ret = "P2PEngine";
                        break;
                case CORE:
                        ret = "SipCore";
                        break;
                case TRANSACTION:
                        ret = "SipTransaction";
                        break;
                case TRANSPORT:
                        ret = "SipTransport";
                        break;
                case CONNECTION:
                        ret = "SipConnection";
                        break;
                case MESSAGES:
                        ret = "SipMessages";
                        break;
                default:
                        ret = "Unknown";
                        break;
                }
                return ret;
        }
        
        public static void logDebug(String msg, int module){
                // The test is strictly positive, so NONE (0) and ALL (-1) skip logging while any
                // single flag passes.
                if(0<(ALL_FLAGS&module)){
                        Log.create(moduleName(module)).log(msg, 5);
                }
        }

        public static void logInfo(String msg, int module){
                if(0<(ALL_FLAGS&module)){
                        Log.create(moduleName(module)).logMessage(msg, 5);
                }
        }

        public static void logWarn(String msg, int module){
                if(0<(ALL_FLAGS&module)){
                        Log.create(moduleName(module)).logRaw(msg, 5);
                }
        }
        
}
