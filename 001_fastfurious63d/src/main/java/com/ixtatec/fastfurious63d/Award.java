package com.ixtatec.fastfurious63d;

/**
 * One of ScoringSystem's 24 unlockable entries: its text and icon, the condition that earns it,
 * its running counter and the ENTRY_OWNED / ENTRY_SHOWN flags.
 */
final class Award
{
	int		descriptionTextId;
	int		imageId;
	int		conditionType;
	int		threshold;
	int		counter;
	int		flags;
}
