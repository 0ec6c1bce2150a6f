package com.tordavik.bombcatcher.object;

import com.tordavik.bombcatcher.tools.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * La liste des bombes du niveau courant
 * 
 */
public class BombList {

	private List<Bomb> bombList;

	/**
	 * Must not occur inside a serialized bomb, or splitting the list would cut a bomb apart.
	 */
	public static final String PARAM_SEPARATOR = "{#--#}";

	public BombList() {

		bombList = new ArrayList<Bomb>();

	}

	public List<Bomb> getBombList() {

		// Returns the live list, so changes made through it affect this BombList.
		return bombList;

	}

	public void setBombList(List<Bomb> bombList) {

		// Keeps the given list itself, not a copy.
		this.bombList = bombList;

	}

	public void addBomb(Bomb bomb) {

		bombList.add(bomb);

	}

	public void removeBomb(Bomb bomb) {

		bombList.remove(bomb);

	}

	public Bomb getBomb(int index) {

		return bombList.get(index);

	}

	public int size() {

		return bombList.size();

	}

	/**
	 * Renvoie la sérialisation de la liste de bombes courante
	 * 
	 * @return La chaine de caractères contenant la liste de bombes
	 */
	public String serialize() {

		String serializedCurrentBombs = "";

		// On parcourt les bombes en cours
		for (int i = 0; i < bombList.size(); i++) {

			// La sérialisation de la bombe
			serializedCurrentBombs += bombList.get(i).serialize();
			
			// The separator goes only between bombs, so an empty list gives an empty string.
			if(i < bombList.size() - 1) {
				
				serializedCurrentBombs += PARAM_SEPARATOR;
				
			}

		}

		return serializedCurrentBombs;

	}

	/**
	 * Renvoie une liste de bombes à partir de sa sérialisation
	 * 
	 * @param serializedBombList
	 *            Chaine de caractères contenant la liste de bombes
	 * @return Une instance de la classe BombList correspondant à la chaine de
	 *         caractères passée en paramètre
	 */
	public static BombList deserialize(String serializedBombList) {

		BombList bombList = new BombList();

		String[] serializedBombArray = Tools.split(serializedBombList,
				PARAM_SEPARATOR);
		Bomb b;

		for (String serializedBomb : serializedBombArray) {

			b = Bomb.deserialize(serializedBomb);

			// Entries that Bomb.deserialize rejects are dropped without error.
			if (b != null) {

				bombList.addBomb(b);

			}

		}

		return bombList;

	}

}
