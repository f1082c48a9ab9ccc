/*
 * Turns a configured visibility setting into a yes/no answer for a diplomatic state, with each
 * constant, in declaration order, showing the bar for more states than the one before.
 */
package com.selmerix.casusbelli.config;

import com.selmerix.casusbelli.DiplomaticState;

public enum BossBarMode {
    NEVER,
    WAR_ONLY,
    WAR_AND_IMMINENT,
    ALWAYS;

    public boolean shouldShow(DiplomaticState state) {
        return switch (this) {
            case NEVER -> false;
            case WAR_ONLY -> state == DiplomaticState.GUERRA;
            case WAR_AND_IMMINENT -> state == DiplomaticState.GUERRA || state == DiplomaticState.GUERRA_IMINENTE;
            case ALWAYS -> true;
        };
    }
}
