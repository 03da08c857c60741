/*
 * Refreshes the recent-calls list through the RecentFragment singleton, only when an instance has
 * been created, passing IncomingCallReceiver's application object.
 */
package co.zalravel.receiver;

import co.zalravel.ui.fragment.RecentFragment;

class RecentListRefresh implements Runnable {
    final PremiumCallDurationTask task;

    RecentListRefresh(PremiumCallDurationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (RecentFragment.isInstanceCreated()) {
            RecentFragment.getInstance().updateDataList(IncomingCallReceiver.app);
        }
    }
}
