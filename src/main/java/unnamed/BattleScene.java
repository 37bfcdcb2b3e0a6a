/*
 * Animates one battle attack as up to twelve 30x30 sprites drawn from image 45. setup resets the
 * slots and lays out starting positions for the action's pattern; update is called once per turn
 * to move the sprites, test them against the opponent's box, set the opponent's progress bits, and
 * return false once the attack is over. draw and drawFlash render the current state, after showAll
 * has loaded the images; hideAll releases them. The inherited turns counter, which update
 * advances, times every pattern.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends BattleAction
{

    public BattleScene()
    {
    }
    /**
     * Attack pattern copied from the current action in setup; values 1 to 11 have layouts, and any
     * other value ends the attack at once.
     */
    public int pattern;
    /**
     * One-shot request for a white flash, set by pattern 5 at turn 10 and cleared by drawFlash
     * after one frame.
     */
    public boolean flash;
    /**
     * Per-slot state used as an active flag: 1 while a sprite travels and 0 once it has hit or
     * left the screen; pattern 1 instead counts hits in slot 0.
     */
    public char monsterTypes[] = new char [12];
    /**
     * Per slot: [0] side flag (0 when the opponent is on the left) choosing the draw routine, [1]
     * frame index in the sprite sheet, [2] x and [3] y of the top-left corner.
     */
    public int positions[][] = new int [12][4];
    /**
     * Base frame from the current action; a sprite switches to speed + 1 when it hits.
     */
    public int speed;
    /**
     * Number of slots, from the first, that draw renders.
     */
    public int count;

    public final void showAll()
    {
        GameCanvas.loadImage(45, 98);
        GameCanvas.loadImage(31, 96);
    }

    public final void hideAll()
    {
        GameCanvas.clearImage(45);
        GameCanvas.clearImage(31);
    }

    /**
     * Writes the sprite-sheet frame (column 1) of one slot, not its x coordinate.
     */
    private void setPositionX(int index, int frame)
    {
        positions[index][1] = (short) frame;
    }

    public final void setup(Combatant attacker, Combatant defender)
    {
        super.setup(attacker, defender);
        canCounter = false;
        count = 0;
        flash = false;
        // Every slot starts off-screen at (-50, -50) with frame 0, so slots a pattern leaves
        // unused stay hidden.
        for (int i = 0;i < 12; i++ )
        {
            positions[i][0] = super.opponent.onLeft ? 0 : 1;
            positions[i][1] = 0;
            positions[i][2] = -50;
            positions[i][3] = -50;
        }
        pattern = self.currentAction.pattern;
        // md is the travel direction toward the opponent: -1 when it is on the left, +1 when on
        // the right.
        int md = (super.opponent.onLeft ? -1 : +1);
        speed = self.currentAction.speed;
        boolean missed = super.opponent.missed;

        if (pattern == 1)
        {
            count = 1;
            monsterTypes[0] = 0;
            setPositionX(0, speed);
        }
        else if (pattern == 2)
        {
            count = 6;
            for (int i = 0; i < count; i++)
            {
                setPositionX(i, speed);
                // r is 0..59; with md = +1 and r = 20 the sprite starts at x = 85, and y = -i*2
                // places later sprites higher above the area.
                int r = (GameCanvas.random.nextInt() & 0xFF) % 60;
                positions[i][2] = 105 - md * (r);
                positions[i][3] = -i * 2;
                monsterTypes[i] = (char) 1;
            }
        }
        else if (pattern == 3)
        {
            count = 10;
            for (int i = 0; i < count; i++)
            {
                setPositionX(i, speed);
                // Rising sprites start below the area at y = 142, spread 10..89 px toward the
                // opponent's side of x = 105.
                int r = (GameCanvas.random.nextInt() & 0xFF) % 80 + 10;
                positions[i][2] = 105 + md * r;
                positions[i][3] = 142;
                monsterTypes[i] = (char)1;
            }
        }
        else if (pattern == 4)
        {
            count = 12;
            // On a miss only the eight travelling sprites are drawn; slots 8..11 are the scatter
            // sprites that update places around the opponent.
            if (missed)
            {
                count = 8;
            }
            for (int i = 0; i < count; i++)
            {
                setPositionX(i, speed);
                // All eight start together at x = 55 (md = +1) or 155 (md = -1); update staggers
                // their departure.
                positions[i][2] = 105 - md * (500 / 10);
                positions[i][3] = 94;
                monsterTypes[i] = (char)1;
            }
        }

        else if (pattern == 5)
        {

            // This pattern gets its positions in update, so only the frames are set here.
            count = 12;
            for (int i = 0; i < count; i++)
            {
                setPositionX(i, speed);
            }
        }
        else if (pattern == 6)
        {
            count = 12;

            for (int i = 0; i < count; i++)
            {
                setPositionX(i, speed);
                int r = (GameCanvas.random.nextInt() & 0xFF) % 50;
                // Sprites start outside the screen edge at x = -35 for md = +1 or 245 for md = -1,
                // with y raised by up to 49 px.
                positions[i][2] = 105 - md * 140;
                positions[i][3] = 94 - r;
                monsterTypes[i] = (char) 1;
            }

        }
        else if (pattern == 7)
        {
            count = 4;
            // Four sprites with frame 0; update brings them in from the corners of a square around
            // the target point.
            setPositionX(0, 0);
            setPositionX(1, 0);
            setPositionX(2, 0);
            setPositionX(3, 0);
        }
        else if (pattern == 8)
        {

            count = 4;
            for (int i = 0; i < count; i++)
            {
                setPositionX(i, speed);
            }
        }
        else if (pattern == 9)
        {
            count = 9;
            for (int i = 0; i < count; i++)
            {
                setPositionX(i, speed);
                int r = (GameCanvas.random.nextInt() & 0xFF) % 100;
                positions[i][2] = 105 + md * r;
                positions[i][3] = -i * 2;
                monsterTypes[i] = (char) 1;
            }
        }


        else if (pattern == 10)
        {
            count = 5;

            for (int i = 0; i < count; i++)
            {
                setPositionX(i, speed);
                int r = (GameCanvas.random.nextInt() & 0xFF);
                positions[i][2] = 105 - md * 140;
                positions[i][3] = 94 - r % 50;
                monsterTypes[i] = (char) 1;
            }

        }
        else if (pattern == 11)
        {
            // x is the opponent's left edge minus half its width; sprites spawn 15..64 px right of
            // it.
            int x = super.opponent.lastTurn - this.getWidthOf(super.opponent) / 2;
            int h = this.getHeightOf(super.opponent) - 30;
            // h is clamped to at least 1 so the modulo below cannot divide by zero when the
            // opponent image is 30 px tall or less.
            if (h <= 0)
            {
                h = 1;
            }
            // count stays 0 here; update raises it as each sprite becomes due.
            for (int i = 0; i < 12; i++)
            {
                setPositionX(i, 0);
                int r1 = (GameCanvas.random.nextInt() & 0xFF) % 50;
                int r2 = (GameCanvas.random.nextInt() & 0xFF) % h;
                positions[i][2] = x + r1 + 15;
                positions[i][3] = 94 - r2;
            }
        }
        else
        {
            canAttack = false;
        }
    }

    /**
     * Width of the opponent's image: 41 or 38 on the left, 44 or 42 on the right, the first of
     * each pair for a boss.
     */
    private int getWidthOf(Combatant p)
    {
        if (p.onLeft)
        {
            return p.isBoss() ? GameCanvas.images[41].getWidth() : GameCanvas.images[38].getWidth();
        }
        else
        {
            return p.isBoss() ? GameCanvas.images[44].getWidth() : GameCanvas.images[42].getWidth();
        }
    }

    /**
     * Same image choice as getWidthOf, returning the height.
     */
    private int getHeightOf(Combatant p)
    {
        if (p.onLeft)
        {
            return p.isBoss() ? GameCanvas.images[41].getHeight() : GameCanvas.images[38].getHeight();
        }
        else
        {
            return p.isBoss() ? GameCanvas.images[44].getHeight() : GameCanvas.images[42].getHeight();
        }
    }

    /**
     * Hit test: the sprite's center must fall inside the opponent's box, with lastTurn as its left
     * edge and lastRound as its top edge; a missed opponent is never hit.
     */
    private boolean isVisible(int i)
    {
        if (super.opponent.missed)
        {
            return false;
        }

        // center of the 30x30 sprite
        int dx = positions[i][2] + 15;
        int dy = positions[i][3] + 15;
        if (dx < super.opponent.lastTurn)
        {
            return false;
        }
        if (dy < super.opponent.lastRound)
        {
            return false;
        }

        if (dx > super.opponent.lastTurn +
                this.getWidthOf(super.opponent))
        {
            return false;
        }
        if (dy > super.opponent.lastRound +
                this.getHeightOf(super.opponent))
        {
            return false;
        }

        return true;
    }

    public final boolean update()
    {
        // Once the attack has ended, later calls return at once without touching the opponent's
        // progress.
        if (!canAttack)
        {
            return false;
        }
        // spx is the horizontal origin that several patterns measure their positions from.
        int spx = 105;
        int md = (super.opponent.onLeft ? -1 : +1);

        if (pattern == 1)
        {
            canCounter = false;
            if (isVisible(0))
            {
                monsterTypes[0]++;
                setPositionX(0, speed + 1);
                canCounter = true;
            }

            // The sprite advances 7 px per turn from 50 px short of spx; with md = +1 at turn 10
            // it sits at x = 105 - 50 + 70 = 125.
            int offset = turns * 7;
            positions[0][2] = spx - 50 * md + offset * md;
            positions[0][3] = 94;
            // Ends after five overlapping turns or once turns exceeds 30, whichever comes first.
            if (monsterTypes[0] >= 5 || turns > 30)
            {
                canAttack = false;
            }
        }
        else if (pattern == 2)
        {
            canCounter = false;
            for (int i = 0; i < count; i++)
            {
                // Sprite i is released at turn 3*i and then moves 10 px diagonally each turn.
                if (turns >= i * 3)
                {
                    positions[i][2] += 10 * md;
                    positions[i][3] += 10;
                    // A sprite that reaches the opponent or falls below y = 104 switches to its
                    // hit frame and clears its flag.
                    if (isVisible(i) || positions[i][3] > 104)
                    {
                        setPositionX(i, speed + 1);
                        monsterTypes[i] = (char) 0;
                        canCounter = true;
                    }
                }
            }
            // The attack ends once the last sprite has been flagged.
            if (monsterTypes[count - 1] == 0)
            {
                canAttack = false;
            }
        }
        else if (pattern == 3)
        {
            canCounter = false;
            for (int i = 0; i < count; i++)
            {
                if (turns >= i * 3)
                {

                    // Rising sprites move up 10 px per turn and finish on a hit or above y = 74.
                    positions[i][3] -= 10;
                    if (isVisible(i) || positions[i][3] < 74)
                    {
                        setPositionX(i, speed + 1);
                        monsterTypes[i] = (char) 0;
                        canCounter = true;
                    }
                }
            }
            if (monsterTypes[count - 1] == 0)
            {
                canAttack = false;
            }

        }
        else if (pattern == 4)
        {
            // Only the eight travelling slots move: 6 px per turn, released every three turns.
            for (int i = 0; i < 8; i++)
            {
                if (turns >= i * 3)
                {
                    positions[i][2] += 6 * md;
                }
            }
            // canCounter is not cleared in this pattern, so after sprite 0 first overlaps, the
            // scatter sprites are re-placed around the opponent on every later turn.
            if (isVisible(0))
            {
                canCounter = true;
            }
            if (canCounter)
            {
                int x = super.opponent.lastTurn + this.getWidthOf(super.opponent) / 2;
                for (int i = 8; i < 12; i++)
                {
                    int r1 = (GameCanvas.random.nextInt() & 0xFF) % 30;
                    int r2 = (GameCanvas.random.nextInt() & 0xFF) % 30;
                    setPositionX(i, speed + 1);
                    // Scatter sprites land within about 15 px of the opponent's horizontal center,
                    // with y from 84 to 113.
                    positions[i][2] = x + r1 - 15;
                    positions[i][3] = 84 + r2;
                }
            }
            // Ends after turn 50 regardless of hits.
            if (turns > 50)
            {
                canAttack = false;
            }
        }
        else if (pattern == 5)
        {
            if (turns >= 10)
            {
                canCounter = true;
            }
            if (turns == 10)
            {
                flash = true;
            }
            if (turns == 30)
            {
                canAttack = false;
            }
            // d shrinks by 7 per turn, from 70 at turn 0 to 0 at turn 10; at turn 4, d = 42 and e
            // = 21, so the twelve sprites close in on (spx + md*60, 84) from twelve directions.
            int d = 10 - turns;
            d *= 7;

            // After turn 10 d is negative and the converging layout is no longer updated.
            if (d >= 0)
            {
                positions[0][2] = spx + md * 60 - d;
                positions[0][3] = 84;
                positions[1][2] = spx + md * 60 + d;
                positions[1][3] = 84;
                positions[2][2] = spx + md * 60;
                positions[2][3] = 84 - d;
                positions[3][2] = spx + md * 60;
                positions[3][3] = 84 + d;

                int e = d / 2;
                positions[4][2] = spx + md * 60 - d;
                positions[4][3] = 84 - e;
                positions[5][2] = spx + md * 60 + d;
                positions[5][3] = 84 - e;
                positions[6][2] = spx + md * 60 - d;
                positions[6][3] = 84 + e;
                positions[7][2] = spx + md * 60 + d;
                positions[7][3] = 84 + e;

                positions[8][2] = spx + md * 60 - e;
                positions[8][3] = 84 - d;
                positions[9][2] = spx + md * 60 + e;
                positions[9][3] = 84 - d;
                positions[10][2] = spx + md * 60 - e;
                positions[10][3] = 84 + d;

                positions[11][2] = spx + md * 60 + e;
                positions[11][3] = 84 + d;
            }

            // From turn 10 the first four slots, now the only ones drawn, become random scatter
            // sprites: x from 55 px left of the opponent's center to 24 px right of it, y from 64
            // to 123.
            if (canCounter && !super.opponent.missed)
            {
                count = 4;
                int x = super.opponent.lastTurn + this.getWidthOf(super.opponent) / 2;
                for (int i = 0; i < count; i++)
                {
                    int r1 = (GameCanvas.random.nextInt() & 0xFF) % 80;
                    int r2 = (GameCanvas.random.nextInt() & 0xFF) % 60;
                    setPositionX(i, speed + 1);
                    positions[i][2] = x + r1 - 40 - 15;
                    positions[i][3] = 64 + r2;
                }
            }

        }
        else if (pattern == 6)
        {
            // No overlap is checked here, so this pattern never sets the opponent's progress.
            canCounter = false;
            for (int i = 0; i < count; i++)
            {
                if (turns >= i * 6)
                {
                    positions[i][2] += 20 * md;
                    // A sprite is flagged once x - 15 leaves the 0..240 range on its travel side.
                    if (md == -1 ? positions[i][2] - 15 < 0 : positions[i][2] - 15 > 240)
                    {
                        monsterTypes[i] = (char) 0;
                    }
                }
            }
            if (monsterTypes[count - 1] == 0)
            {
                canAttack = false;
            }

        }

        else if (pattern == 7) // shrink
        {
            if (turns == 15)
            {
                canAttack = false;
            }
            int d = 10 - turns;
            d *= 7;
            // After turn 10 the sprites stay gathered, but spx = -200 moves them to x = -140 or
            // -260, off the area, until the end at turn 15.
            if (d < 0)
            {
                d = 0;
                spx = -200;
            }
            positions[0][2] = spx + md * 60 - d;
            positions[0][3] = 84 - d;
            positions[1][2] = spx + md * 60 + d;
            positions[1][3] = 84 - d;
            positions[2][2] = spx + md * 60 - d;
            positions[2][3] = 84 + d;
            positions[3][2] = spx + md * 60 + d;
            positions[3][3] = 84 + d;
        }
        else if (pattern == 8)
        {
            if (turns >= 10)
            {
                canCounter = true;
            }
            if (turns == 30)
            {
                canAttack = false;
            }
            // Until turn 10 the four sprites close in from the corners of a square, 70 px out at
            // turn 0.
            if (!canCounter)
            {
                int d = 10 - turns;
                d *= 7;
                positions[0][2] = spx + md * 60 - d;
                positions[0][3] = 84 - d;
                positions[1][2] = spx + md * 60 + d;
                positions[1][3] = 84 - d;
                positions[2][2] = spx + md * 60 - d;
                positions[2][3] = 84 + d;
                positions[3][2] = spx + md * 60 + d;
                positions[3][3] = 84 + d;
            }
            else if (!super.opponent.missed)
            {
                int x = super.opponent.lastTurn + this.getWidthOf(super.opponent) / 2;
                for (int i = 0; i < count; i++)
                {
                    int r1 = (GameCanvas.random.nextInt() & 0xFF) % 80;
                    int r2 = (GameCanvas.random.nextInt() & 0xFF) % 60;
                    setPositionX(i, speed + 1);
                    positions[i][2] = x + r1 - 40 - 15;
                    positions[i][3] = 64 + r2;
                }
            }
            else if (super.opponent.missed && turns != 29)
            {
                // On a miss, jumping turns to 29 lets the increment below reach 30, so the next
                // call ends the attack.
                turns = 29;
            }


        }

        else if (pattern == 9)
        {
            canCounter = false;
            for (int i = 0; i < count; i++)
            {
                if (turns >= i * 3)
                {
                    positions[i][3] += 10;
                    if (isVisible(i) || positions[i][3] > 104)
                    {
                        setPositionX(i, speed + 1);
                        monsterTypes[i] = (char) 0;
                        canCounter = true;
                    }
                }
            }
            if (monsterTypes[count - 1] == 0)
            {
                canAttack = false;
            }


        }


        else if (pattern == 10)
        {
            for (int i = 0; i < count; i++)
            {
                if (turns >= i * 3)
                {
                    positions[i][2] += 20 * md;
                    // The exit bounds are 30 px wider than in pattern 6, so sprites move farther
                    // past the edge before being flagged.
                    if (md == -1 ? positions[i][2] - 15 < -30 : positions[i][2] - 15 > 270)
                    {
                        monsterTypes[i] = (char) 0;
                    }
                }
            }
            canCounter = false;
            // Once the last sprite has left, every turn re-scatters the sprites on the opponent;
            // the attack ends at exactly turn 50 or at once on a miss.
            if (monsterTypes[count - 1] == 0)
            {
                canCounter = true;
                if (turns == 50 || super.opponent.missed)
                {
                    canAttack = false;
                }
                int x = super.opponent.lastTurn + this.getWidthOf(super.opponent) / 2;
                for (int i = 0; i < count; i++)
                {
                    int r1 = (GameCanvas.random.nextInt() & 0xFF) % 80;
                    int r2 = (GameCanvas.random.nextInt() & 0xFF) % 60;
                    setPositionX(i, speed + 1);
                    positions[i][2] = x + r1 - 40 - 15;
                    positions[i][3] = 64 + r2;
                }
            }
        }


        else if (pattern == 11)
        {
            count = 0;
            for (int i = 0; i < 12; i++)
            {
                // Sprite i is released at turn 5*i and drifts left 6 px per turn; count tallies
                // released sprites so draw shows only those.
                if (turns >= i * 5)
                {
                    positions[i][2] -= 6;
                    // A sprite that passes x = 40 is parked at -30; the next step takes it to -36,
                    // below 40 again, so it stays parked.
                    if (positions[i][2] < 40)
                    {
                        positions[i][2] = -30;
                    }
                    count++;
                }
            }
            // Ends when the last slot is parked.
            if (positions[11][2] == -30)
            {
                canAttack = false;
            }
        }
        // finished marks a critical hit for this turn only; drawFlash clears it after showing red.
        finished = false;
        if (canCounter &&
                !super.opponent.missed)
        {
            // While sprites overlap the opponent, its progress bits are toggled each turn with
            // XOR, using a different mask for a critical hit.
            if (!self.critical)
            {
                super.opponent.progress ^= 3;
            }
            else
            {
                finished = true;
                super.opponent.progress ^= 6;
            }
        }
        // A miss overrides the toggled value with a fixed one.
        if (super.opponent.missed)
        {
            super.opponent.progress = 0x0A;
        }
        // Ending clears the opponent's progress before reporting false.
        if (!canAttack)
        {
            super.opponent.progress = 0;
            return false;
        }
        // turns advances only while the attack is still running.
        turns++;
        return true;
    }

    public final void drawFlash(Graphics graphics)
    {
        // Each fill covers the band from y = 38 to 150 for one frame, since its flag is cleared
        // right after; when both are set, red is drawn over white.
        if (flash)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 38, 240, 112);
            flash = false;
        }
        if (super.finished)
        {
            graphics.setColor(0xff0000);
            graphics.fillRect(0, 38, 240, 112);
            super.finished = false;
        }
    }

    public final void draw(Graphics graphics)
    {
        if (!this.canAttack)
        {
            return;
        }
        for (int i = 0; i < count; i++)
        {
            // skip sprites outside the battle area
            if (positions[i][3] > 138 ||
                    positions[i][3] < 30)
            {
                continue;
            }

            // The side flag from setup picks the draw routine; the frame index selects a 30x30
            // cell from a sheet five cells wide, so frame 7 reads from (60, 30).
            if (positions[i][0] == 0)
            {
                GameCanvas.drawRegion(graphics, GameCanvas.images[45],
                        positions[i][1] % 5 * 30, positions[i][1] / 5 * 30, 30, 30,
                        positions[i][2], positions[i][3]);
            }
            else
            {
                GameCanvas.drawClippedSprite(45, positions[i][2], positions[i][3], 30, 30,
                        positions[i][1] % 5 * 30, positions[i][1] / 5 * 30);
            }
        }
        // Pattern 11 also draws image 31 at (30, 72) on every frame.
        if (pattern == 11)
        {
            GameCanvas.drawSpriteAt(31, 30, 72);
        }
        // Restores the full 240x240 clip for later drawing.
        graphics.setClip(0, 0, 240, 240);
    }
}
