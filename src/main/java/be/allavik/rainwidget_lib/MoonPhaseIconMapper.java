package be.allavik.rainwidget_lib;

/**
 * The moon-phase icon of the widget title. The phase is the fraction of the synodic month, 0..1
 * (0 new moon, 0.5 full moon), as MoonPhase.phase gives it.
 */
public class MoonPhaseIconMapper {

    /** Eight phases from the new moon, lit side as seen from the northern hemisphere. */
    private static final int[] PHASE_ICONS = {R.drawable.moon_new, R.drawable.moon_waxing_crescent,
            R.drawable.moon_first_quarter, R.drawable.moon_waxing_gibbous, R.drawable.moon_full,
            R.drawable.moon_waning_gibbous, R.drawable.moon_last_quarter, R.drawable.moon_waning_crescent};

    public static int getMoonPhaseIcon(double phase, boolean southernHemisphere) {
        int index = (int) Math.floor(phase * 8 + 0.5) % 8;
        // Seen from the south the moon is mirrored: a waxing crescent looks like a northern waning one.
        if (southernHemisphere) {
            index = (8 - index) % 8;
        }
        return PHASE_ICONS[index];
    }
}
