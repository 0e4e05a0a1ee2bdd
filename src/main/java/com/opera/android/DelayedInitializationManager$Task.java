package com.opera.android;

/**
 * Tasks order by type ordinal; compareTo and compareType give the same result.
 */
public abstract class DelayedInitializationManager$Task
    implements Comparable, Runnable
{

    private final DelayedInitializationManager$TaskType type;

    @Override
    public int compareTo(Object obj)
    {
        return compareType((DelayedInitializationManager$Task)obj);
    }

    public int compareType(DelayedInitializationManager$Task task)
    {
        // Negative when this type comes earlier in the enum.
        return type.ordinal() - task.type.ordinal();
    }

    @Override
    public String toString()
    {
        return type.toString();
    }

    public DelayedInitializationManager$Task(DelayedInitializationManager$TaskType taskType)
    {
        type = taskType;
    }
}
