package gmin.app.reservations.hr2g.free;

import java.util.ArrayList;

/**
 * Recipients of a text: names, phone numbers and messages as three parallel lists, in the form the
 * SMS library takes them (extras "cn", "tn", "ts").
 */
public class PhoneList {
    private ArrayList<String> names;
    private ArrayList<String> numbers;
    private ArrayList<String> messages;

    public PhoneList(ArrayList<String> names, ArrayList<String> numbers, ArrayList<String> messages) {
        this.names = names;
        this.numbers = numbers;
        this.messages = messages;
    }

    public ArrayList<String> getNames() {
        return names;
    }

    public ArrayList<String> getNumbers() {
        return numbers;
    }

    public ArrayList<String> getMessages() {
        return messages;
    }
}
