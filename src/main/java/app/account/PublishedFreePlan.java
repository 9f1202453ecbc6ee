package app.account;

import app.remote.ui.Helpers;

// Fixed free-plan limits: 200 hosts, 1080p, 30 fps, 2 terminals per host, task notifications on.
public final class PublishedFreePlan {
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // There are no fields, so any two instances are equal; the limits are constants.
        if (!(obj instanceof PublishedFreePlan)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Every instance hashes to the same value, which keeps it consistent with equals.
        int result = Helpers.combineHashInt(2, Helpers.combineHashInt(30, Helpers.combineHashInt(1080, Integer.hashCode(200) * 31, 31), 31), 31);
        return Boolean.hashCode(true) + result;
    }

    @Override
    public String toString() {
        return "AccountPlanPublishedFree(maxHosts=200, maxVideoHeight=1080, maxFps=30, terminalsPerHost=2, taskNotifications=true)";
    }
}
