package oracle.dbtools.common.builder;

/**
 * A builder that keeps its state of type {@code S} and builds instances of type {@code T} from it.
 * After a build, the state is copied before it is handed out again, so a built instance never
 * sees later changes.
 */
public abstract class BuilderBase<T, S> {

  private S state;

  private boolean built;

  private long changes;

  protected BuilderBase(final T existing) {
    state = existingState(existing);
  }

  public T build() {
    built = true;
    return newInstance(state, new Version(changes));
  }

  protected void modified() {
    changes++;
  }

  protected S state() {
    if (built) {
      state = newState(state);
      built = false;
    }
    return state;
  }

  protected abstract S existingState(T instance);

  protected abstract S newState(S existing);

  protected abstract T newInstance(S state, Version version);
}
