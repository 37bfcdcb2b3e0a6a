package unnamed;

public class BattleAction
{
	public GameCanvas game;
	/**
	 * Base state of a combat action: who acts on whom, the turn count, and
	 * whether the action can hit and can be countered. Subclasses build on
	 * setup.
	 */
	public boolean canAttack;

	public boolean finished;

	public Combatant self;

	public Combatant opponent;

	public int turns;

	public boolean canCounter;

	public void setup(Combatant self, Combatant opponent)
	{
		this.self = self;
		this.opponent = opponent;
		canAttack = true;
		turns = 0;
		finished = false;
		canCounter = false;
		// Patterns 6 and 7 cannot be countered, and pattern 12 cannot hit.
		byte sktType = this.self.currentAction.pattern;
		if (sktType != 6 && sktType != 7) {
			canCounter = true;
		}
		if (sktType == 12) {
			canAttack = false;
		}
	}
}
