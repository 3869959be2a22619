package app.callback;

import W1.c_2;

public interface SingleResultCallback extends c_2 {
    void onSingle(Object event);
}
