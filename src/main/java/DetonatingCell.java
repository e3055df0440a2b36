public class DetonatingCell {

    DetonatingCell prev, next;
    int i, j;
    Cell cell;
    int counter;

    DetonatingCell(int i, int j, Cell cell, int counter) {
        this.i = i;
        this.j = j;
        this.cell = cell;
        this.counter = counter;

        // push onto the front of the world's detonation list
        if (World.detList != null) {
            World.detList.prev = this;
            this.next = World.detList;
        }
        World.detList = this;
    }
}
