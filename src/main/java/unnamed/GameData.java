/*
 * Holds the game's fixed-size tables of trainers, monsters, speeches, commands, items and places,
 * plus five element name strings. The constructor allocates every array, so it must run before any
 * load method. Each load method creates a fresh CsvReader, loads one named table, turns row i+2
 * into the i-th record through that record type's own parser, then drops the reader. The load
 * methods share only the reader field and can run in any order, and each returns true whenever it
 * returns.
 */
package unnamed;

public final class GameData
{
  public Trainer[] trainers;
  public Monster[] monsters;
  public Speech[] speeches;
  public Command[] commands;
  public ItemData[] items;
  public Place[] places;
  /**
   * These counts equal the lengths of the speeches, items and places arrays, but the load loops
   * use literal bounds, so resizing a table means changing the array length, the loop bound and
   * the count together.
   */
  public int speechCount = 102;

  public int itemCount = 18;

  public int placeCount = 9; public String[] elements;
  /**
   * Lives only for the length of one load call and is nulled afterwards, so the loaded table is
   * not held by this object.
   */
  private CsvReader reader;

  public GameData() {
    this.trainers = new Trainer[42];
    this.monsters = new Monster[40];
    this.speeches = new Speech[102];
    this.commands = new Command[67];
    this.items = new ItemData[18];
    this.places = new Place[9];
    // Index 4 is the last entry, so any index into this array must stay within 0 to 4.
    this.elements = new String[5]; this.elements[0] = "地"; this.elements[1] = "水"; this.elements[2] = "火"; this.elements[3] = "风"; this.elements[4] = "无";
  }

  // Data rows start at row 2 of each table
  public final boolean loadTrainers() {
    this.reader = new CsvReader();
    // The table named "loader" is the one that fills the trainers array.
    this.reader.load("loader");
    for (int i = 0; i < 42; i++) {

      // With i from 0 to 41, rows 2 to 43 are read, one trainer per row.
      String line = this.reader.getRow(i + 2);
      this.trainers[i] = new Trainer();
      this.trainers[i].parse(line);
    }  this.reader = null;
    return true;
  }

  public final boolean loadMonsters() {
    this.reader = new CsvReader();
    this.reader.load("monster");
    for (int i = 0; i < 40; i++) {

      String line = this.reader.getRow(i + 2);
      this.monsters[i] = new Monster();
      this.monsters[i].parseRecord(line);
    }  this.reader = null;
    return true;
  }

  public final boolean loadSpeeches() {
    this.reader = new CsvReader();
    this.reader.load("speech");
    for (int i = 0; i < 102; i++) {

      String line = this.reader.getRow(i + 2);
      this.speeches[i] = new Speech();
      this.speeches[i].parse(line);
    }  this.reader = null;
    return true;
  }

  public final boolean loadCommands() {
    this.reader = new CsvReader();
    this.reader.load("command");
    for (int i = 0; i < 67; i++) {

      String line = this.reader.getRow(i + 2);
      this.commands[i] = new Command();
      this.commands[i].parse(line);
    }  this.reader = null;
    return true;
  }

  public final boolean loadItems() {
    this.reader = new CsvReader();
    this.reader.load("item");
    for (int i = 0; i < 18; i++) {

      String line = this.reader.getRow(i + 2);
      this.items[i] = new ItemData();
      this.items[i].parseLine(line);
    }  this.reader = null;
    return true;
  }

  public final boolean loadPlaces() {
    this.reader = new CsvReader();
    this.reader.load("place");
    for (int i = 0; i < 9; i++) {

      String line = this.reader.getRow(i + 2);
      this.places[i] = new Place();
      this.places[i].parseLine(line);
    }  this.reader = null;
    return true;
  }
}
