/*
 * Routes argument injection by runtime type: inject passes a ShelfFragment to
 * ShelfFragmentBuilder.injectArguments and leaves any other object untouched.
 */
package com.hannesdorfmann.fragmentargs;

import jp.velvaro.mdviewer.library.ShelfFragment;
import jp.velvaro.mdviewer.library.ShelfFragmentBuilder;

/**
 * The injector that fragmentargs' annotation processor generates beside the *FragmentBuilder
 * classes (which the tree already holds, so the processor itself can't run): FragmentArgs.inject
 * loads it by name and it hands each fragment to its builder's injectArguments.
 */
public final class AutoFragmentArgInjector implements FragmentArgsInjector {

    @Override
    public void inject(Object target) {
        if (target instanceof ShelfFragment) {
            ShelfFragmentBuilder.injectArguments((ShelfFragment) target);
        }
    }
}
