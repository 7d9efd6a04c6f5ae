/*
 * A progress screen whose non-interactive gauge is animated by a task on the shared SystemUtils
 * timer. The task runs every 2000 ms and adds 2, wrapping to 0 at 100. The cancel command hands
 * control to the listener when one is set, or else shows returnScreen. stop cancels the task and
 * sets the gauge back to its minimum.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class ProgressForm extends Form implements CommandListener {
    private int minValue = 0;

    private int maxValue = 100;

    public int progress = 0;

    private Gauge progressGauge;

    private StringItem titleItem;
    private StringItem detailItem;

    public RegisterListener listener;

    private Command cmdCancel;

    private TimerTask timerTask;

    private int intervalMs = 2000;

    private MIDlet midlet;
    private Displayable returnScreen;

    public ProgressForm(MIDlet midlet, Displayable returnScreen) {
        super(UiStrings.connecting);

        this.maxValue = 100;
        this.minValue = 0;

        // Non-interactive gauge with a maximum of 100 and a starting value of 0, driven only by
        // advance.
        this.progressGauge = new Gauge(UiStrings.pleaseWait, false,
                this.maxValue, this.minValue);
        append(this.progressGauge);

        this.titleItem = new StringItem("", "");
        this.detailItem = new StringItem("", "");

        append(this.titleItem);
        append("\n");
        append(this.detailItem);

        this.cmdCancel = new Command(UiStrings.cancel, Command.CANCEL, 1);
        addCommand(this.cmdCancel);
        setCommandListener(this);

        this.listener = null;
        this.midlet = midlet;
        this.returnScreen = returnScreen;
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == this.cmdCancel) {
            setGaugeLabel(UiStrings.pleaseWait);

            // A listener takes precedence and chooses the next screen; without one, the form
            // switches to returnScreen itself, provided both it and the midlet are set.
            if (this.listener != null) {
                this.listener.onCancel();
            } else if (this.midlet != null && this.returnScreen != null) {
                Display.getDisplay(this.midlet).setCurrent(returnScreen);
            }
            return;
        }
    }

    public final void reset() {
        setTitleText("");
        setDetailText("");
        stop();
    }

    public final void start() {
        startTimer();
    }

    /**
     * Start timer
     */
    private void startTimer() {
        // Stops any earlier task first, so a restart never leaves two tasks advancing the same
        // gauge.
        stopTimer();

        // Task
        this.timerTask = new TimerTask() {
            private ProgressForm owner;
            {
                this.owner = ProgressForm.this;
            }

            public final void run() {
                this.owner.advance();
            }
        };

        // Interval
        SystemUtils.timer.schedule(this.timerTask, 0, this.intervalMs);  
    }

    
    private void stopTimer() {
        SystemUtils.cancelTask(this.timerTask);

        // Cancelling also sets the gauge back to the minimum, so a stopped form shows an empty
        // bar.
        this.progress = minValue;
        this.progressGauge.setValue(this.progress);
    }

    public final void advance() {
        // Runs on the timer thread. From 98, adding 2 reaches 100, which wraps to 0.
        this.progress += 2;
        if (this.progress >= 100) {
            this.progress = 0;
        }

        this.progressGauge.setValue(this.progress);
    }

    public final void stop() {
        stopTimer();
    }

    public final void setGaugeLabel(String s) {
        this.progressGauge.setLabel(s);
    }

    public final void setTitleText(String s) {
        this.titleItem.setText(s);
    }

    public final void setDetailText(String s) {
        this.detailItem.setText(s);
    }

}
