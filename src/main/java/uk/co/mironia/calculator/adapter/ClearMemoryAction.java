/*
 * Confirmation action behind the memory footer: a positive choice clears all memory in the owner's
 * state and refreshes its list.
 */
package uk.co.mironia.calculator.adapter;

import uk.co.mironia.calculator.dialog.DialogAction;

class ClearMemoryAction extends DialogAction {
	final MemoryAdapter owner;
	ClearMemoryAction(MemoryAdapter owner, int okLabel,
			int cancelLabel) {
		super(okLabel, cancelLabel);
		this.owner = owner;
	}
	@Override
	public void onPositive() {
		owner.memory.clearAllMemory();
		owner.notifyDataSetChanged();
	}
}
