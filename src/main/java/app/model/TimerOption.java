package app.model;

/** An option of the sleep timer list: minutes (-1 stop, 0 end of track) and its label. */
public class TimerOption {

    public int minutes;
    public String label;

    public TimerOption(int minutes, String label) {
        this.minutes = minutes;
        this.label = label;
    }
}
