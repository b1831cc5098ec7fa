/*
 * Statistics event with only the base fields, named user_interaction.
 */
package com.opera.max.statistics;

public class UserInteractionEvent extends StatisticEvent {

    public UserInteractionEvent() {
        super("user_interaction");
    }

}
