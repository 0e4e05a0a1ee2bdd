/*
 * Collects value and weight pairs through a chainable add, then choose picks one at random with
 * odds proportional to its weight. Each call to choose sums the weights afresh and walks the list,
 * subtracting weights from a random point until it lands inside one.
 */
package com.opera.android.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Allows selecting a random element out of weighted choices.
 */
public class WeightedChoice<ElementT> {
    class Choice {
        public Choice(ElementT value, float weight) {
            this.value = value;
            this.weight = weight;
        }
        final ElementT value;
        final float weight;
    }
    private List<Choice> choices = new ArrayList<Choice>();
    public WeightedChoice<ElementT> add(ElementT value, float weight) {
        // Negative weights are silently dropped. Zero weights are kept but win only when every
        // weight is zero, because the random point is never below zero.
        if (weight < 0)
            return this;
        choices.add(new Choice(value, weight));
        return this;
    }

    public ElementT choose() {
        if (choices.isEmpty())
            return null;
        float totalWeight = 0;
        for (Choice choice : choices) {
            totalWeight += choice.weight;
        }
        Random random = new Random();
        if (totalWeight == 0) {
            // handle this special case as a falldown, select an element
            // randomly;
            int index = random.nextInt(choices.size());
            return choices.get(index).value;
        } else {
            // With weights 1 and 3, a point of 2.5 is not below 1, so it drops to 1.5, which is
            // below 3, and the second value is returned.
            float randomNode = random.nextFloat() * totalWeight;
            for (Choice choice : choices) {
                if (randomNode < choice.weight) {
                    return choice.value;
                } else {
                    randomNode -= choice.weight;
                }
            }
        }
        return null;
    }
}
