package com.anim.core.model.animatable;

/**
 * Stand-in for the animated property type of the maker's closed AE animation library.
 */
public interface AnimatedValue {
}
