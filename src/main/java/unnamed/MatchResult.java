package unnamed;

import java.util.regex.Matcher;

/**
 * One name for three things the files call: a regex match (another name for RegexMatch), androidx's
 * ViewModelProvider over an activity, and androidx's BiometricManager over a context.
 */
public class MatchResult extends RegexMatch {
    private final FragmentActivityHost owner;
    private final ContextFactory injector;

    public MatchResult(final Matcher matcher, final CharSequence input) {
        super(matcher, input);
        this.owner = null;
        this.injector = null;
    }

    public MatchResult(final FragmentActivityHost owner) {
        super(null, null);
        this.owner = owner;
        this.injector = null;
    }

    public MatchResult(final ContextFactory injector) {
        super(null, null);
        this.owner = null;
        this.injector = injector;
    }

    public final Object get(final Class<?> type) {
        return this.owner.viewModel(type);
    }

    public final int canAuthenticate(final int authenticators) {
        return this.injector.canAuthenticate(authenticators);
    }
}
