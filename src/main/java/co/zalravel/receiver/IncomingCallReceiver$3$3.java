package co.zalravel.receiver;

import co.zalravel.ui.fragment.RecentFragment;

class IncomingCallReceiver$3$3 implements Runnable {
    final IncomingCallReceiver$3 this$1;

    IncomingCallReceiver$3$3(IncomingCallReceiver$3 task) {
        this$1 = task;
    }

    @Override
    public void run() {
        // Refreshes only when the recent list exists. Otherwise there is nothing to update.
        if (RecentFragment.isInstanceCreated()) {
            RecentFragment.getInstance().updateDataList(IncomingCallReceiver.app);
        }
    }
}
