package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

	Thread nextFrameTimer;
	
	static int frameDelay=50;
	static boolean isRunning=true;
	public static HeroTemplate[] spriteSheets;
	public static Skill2[] skills;
	public static Equip[] equipments;
	public static EquipType[] items;
	public static Mission[] stages;
	public static Skill      []chances;
	public static MartialArt[] buffArray;

	public static byte state = -1, previousState = -1;
		static boolean loaded=false;
		
		static  Vector    activeQuests=new Vector();
	
		static              Vector consumableList=new Vector();
		static int cameraX=0;
		static int cameraY=0;
		static byte heroIndex=0;// index of the hero in spriteSheets
		Actor currentHero;
		
		
		CharacterStats[] party;
		static   Vector inventory=new Vector();
		
		static int maxLevel=50;// highest level a martial art can reach
		
		static Inventory inventory2;  
		Actor terminator;
		Actor currentNpc;
		static String message;
		static String playerName;
		
		String [] skillTabNames={"内功","轻功","外功"};
	
		boolean hasCheckpoint=false; 
		// values restored by the last load
		int mapX,mapY,mapWidth,mapHeight;
		byte mapLayer;
		boolean flagDA=false;
		
      static Vector scriptLines=new Vector();
     static int [] flagValues;
	 private void loadGame(int num){
		 // This is set before anything is read, so it stays true even when the store is empty or
		 // the load throws.
		 hasCheckpoint=true; 
		try {
				
			// Each save slot has its own record store, "YSCQ" plus the slot number. It is created
			// if missing, and an empty store means there is nothing to load.
			RecordStore r=RecordStore.openRecordStore("YSCQ"+num,true);
			  if(r.getNumRecords()<=0){
				  System.out.println("没有进度可以读取!!");
		    	  r.closeRecordStore(); return;
		      }
			  scriptLines.removeAllElements();
			  Gfx.refresh();
		      // The whole save is record 1. Every read below must keep the exact order and types
		      // the save was written with, or all later fields shift.
		      byte b[]=r.getRecord(1);
		      ByteArrayInputStream bais=new ByteArrayInputStream(b);
		      DataInputStream dis=new DataInputStream(bais);
		      //0-bool flagDA
				{flagDA=dis.readBoolean();}
				
				// player name, message and hero image
				{playerName=dis.readUTF();
				message=dis.readUTF();
				heroIndex=dis.readByte();
				currentHero=new Actor(spriteSheets[heroIndex]);				
				currentHero.frame=0;
				terminator=currentHero;
				}
				
				// camera and hero position
				{cameraX=dis.readInt();cameraY=dis.readInt();
				currentHero.tileX =dis.readInt();
				currentHero.tileY=dis.readInt();
				currentHero.direction=dis.readByte();
				                                          
				mapX=(cameraX);
				mapY=(cameraY);
				mapWidth=(currentHero.tileX);
				mapHeight=(currentHero.tileY);
				
				mapLayer=(currentHero.direction);
				}
				// flagValues
				{int ii=dis.readInt();for(int i=0;i<ii;i++){flagValues[i]=dis.readInt();}} 
				{int ii=dis.readInt();inventory.removeAllElements();for(int i=0;i<ii;i++){   
			    PartyMember t=new PartyMember();
					t.id= dis.readInt();
					inventory.addElement(t);}}
				
				    // There is no saved member count; the save must hold exactly party.length
				    // members in party order.
				    for(int i=0;i<party.length;i++){
				    	
						{party[i].level=dis.readInt();
						party[i].maxLife=dis.readInt();
						party[i].life=dis.readInt();
						party[i].maxMana=dis.readInt();
						party[i].mana=dis.readInt();
						party[i].attack=dis.readInt();
						party[i].defense=dis.readInt();
						party[i].hit=dis.readInt();
						party[i].dodge=dis.readInt();
						party[i].mana=dis.readInt();
						
						party[i].speed=dis.readInt();
						party[i].crit=dis.readInt();
						party[i].experience=dis.readInt();
						party[i].maxExperience=dis.readInt();
						
						party[i].points=dis.readInt();
						party[i].status=dis.readInt();
						
						for(int j=0;j<party[i].equipment.length;j++){
							party[i].equipment[j]=dis.readInt();
						}
						
						
						for(int j=0;j<party[i].skillSlots.length;j++){
							party[i].skillSlots[j]=dis.readInt();
						}
						
						for(int j=0;j<party[i].equippedArts.length;j++){
							party[i].equippedArts[j]=dis.readInt();
						}
                  
						{int xx=dis.readInt();party[i].martialArts.removeAllElements();
					    for(int j=0;j<xx;j++){ 
						int artId,artLevel,artExp;int learned[];
					    {artId= dis.readInt();	artLevel=dis.readInt();	artExp=dis.readInt();
					    	learned=new int[dis.readInt()];for(int k=0;k<learned.length;k++){learned[k]=dis.readInt();
					    	}
					    }
					    	// rebuild the art from its template, then raise it to the saved level
					    	addMartialArt(i,artId);
					    	// The art starts at level 1, so raising it by artLevel-1 reaches the
					    	// saved level; a saved level 5 gives four level-ups. With d true there
					    	// is no unequip and no message, and the saved experience below
					    	// replaces the 0 the level-ups leave.
					    	levelUpMartialArt(i,artId,artLevel-1,true);
					    	((MartialArt)party[i].martialArts.elementAt(j)).currentExp=artExp;
					    	// The saved skill count must not exceed the template's learnedSkills
					    	// length.
					    	for(int k=0;k<learned.length;k++){
					    		((MartialArt)party[i].martialArts.elementAt(j)).learnedSkills[k]=learned[k];
					    	}
					    }
					    
					   }
					}
				    }
				
				{int xx=dis.readInt();activeQuests.removeAllElements();
				for(int i=0;i<xx;i++){
					PartyMember kk=new PartyMember();	
					{kk.id=dis.readInt();kk.value=dis.readInt();}
					activeQuests.addElement(kk);
				}}				
				{inventory2.money=dis.readInt();
				int ii=dis.readInt();inventory2.items.removeAllElements();for(int i=0;i<ii;i++){  PartyMember t=new PartyMember();
					t.id= dis.readInt();t.value=dis.readInt();inventory2.items.addElement(t);}
				 ii=dis.readInt();inventory2.equipment.removeAllElements();for(int i=0;i<ii;i++){   PartyMember t=new PartyMember();
				t.id= dis.readInt();t.value=dis.readInt();
				 inventory2.equipment.addElement(t);}
				 ii=dis.readInt();inventory2.skills.removeAllElements();for(int i=0;i<ii;i++){   PartyMember t=new PartyMember();
				t.id= dis.readInt();t.value=dis.readInt();
				 inventory2.skills.addElement(t);}	
					
				}
			
				
				{int ii=dis.readInt();
				for(int i=0;i<ii;i++){PartyMember t=new PartyMember();
				t.id=dis.readInt();
				int jj=dis.readInt();
				t.data=new int[jj];
				for(int j=0;j<jj;j++){
					t.data[j]=dis.readInt();
				}
				 consumableList.addElement(t);}
				}
				
				
				
				String s=playerName;	
				startScript(s);
				dis.close();		    
			    r.closeRecordStore();	
				Gfx.refresh();
			    return;
			} catch (Exception e) {
				 return;
			}
			  

		}				
	 
	 /**
	  * Builds a level-1 art from template buffArray[index]. learnedSkills is copied element by
	  * element so later unlocks don't touch the template; skillUnlocks is shared with it.
	  */
	 private void addMartialArt(int i,int index){

		    int Aid=findRoleIndex(i);
		    MartialArt xx=new MartialArt();
		    xx.id=buffArray[index].id;
		    xx.name=buffArray[index].name;
		    xx.type=buffArray[index].type;
		    xx.rank=(buffArray[index].rank);
		    xx.description=buffArray[index].description;
		    xx.skillUnlocks=buffArray[index].skillUnlocks;
		    xx.learnedSkills=new int[buffArray[index].learnedSkills.length];
		    for(int j=0;j<xx.learnedSkills.length;j++){
		    	xx.learnedSkills[j]=buffArray[index].learnedSkills[j];
		    }
		    
		    xx.level=1;
		    xx.lifeBonus=(buffArray[index].lifeBonus);
		    xx.manaBonus=(buffArray[index].manaBonus);
		    xx.attackBonus=(buffArray[index].attackBonus);
		    xx.defenseBonus=(buffArray[index].defenseBonus);
		    xx.hitBonus=(buffArray[index].hitBonus);
		    xx.dodgeBonus=(buffArray[index].dodgeBonus);
		    xx.speedBonus=(buffArray[index].speedBonus);
		    xx.currentExp=0;
		    // At level 1 this is 1*(1+10) = 11; later caps come from calcCost.
		    xx.expCap=xx.level*(xx.level+10);
			 
			 
			party[Aid].martialArts.addElement(xx);
			
			
		}
		
		/**
		 * Experience past the cap carries over through recursion. With cap 11 and 5 held, adding
		 * 20 gives 25, so the art levels up and the remaining 14 is added again against the new
		 * cap. Once the art is at maxLevel, further experience is not added.
		 */
		public final void addExperience(int i, int j,int k) { 
			
			int t=findRoleIndex(i);
			
			for(int ii=0;ii<party[t].martialArts.size();ii++){
				
				if(((MartialArt)party[t].martialArts.elementAt(ii)).id!=j ){
					continue;
				}else{	
					
					MartialArt tt=(MartialArt)party[t].martialArts.elementAt(ii);
					
					if(tt.level==maxLevel){
						System.out.println("该武功已经达到最高等级");
						return;
					}else{
					tt.currentExp+=k;
					if(tt.currentExp>=tt.expCap){
						int remain=tt.currentExp-tt.expCap;
						
						
						levelUpMartialArt(i,j,1,false)	;
						addExperience(i,j,remain);
						
					}
					break;
					}
				}
			}		
		}
		
		/**
		 * Raises art j by c levels; each level adds the template bonuses once more. A template
		 * attack of 3 gives 12 at level 4.
		 */
		private void levelUpMartialArt(int i, int j,int c,boolean d) {


			int t=findRoleIndex(i);
			 for(int k=0;k<party[t].martialArts.size();k++){
				  if(((MartialArt)party[t].martialArts.elementAt(k)).id!=j){
					  continue;
				  }
				  else{
					  MartialArt ww=(MartialArt)party[t].martialArts.elementAt(k);
					  // an equipped art is taken off while its bonuses change and put back on afterwards
                        	boolean hehe=false;
						  // equippedArts is indexed by type. Its bonuses are removed before they
						  // change so that unequipping later subtracts the same totals that were
						  // added.
						  if(ww.id==party[t].equippedArts[ww.type]&&!d){
						  unequipMartialArt(i,ww.type);
						  hehe=true;}
						  for(int ii=0;ii<c;ii++){
						   ww.level++;
						   ww.lifeBonus+=(buffArray[j].lifeBonus);
						   ww.manaBonus+=(buffArray[j].manaBonus);
						   ww.attackBonus+=(buffArray[j].attackBonus);
						   ww.defenseBonus+=(buffArray[j].defenseBonus);
						   ww.hitBonus+=(buffArray[j].hitBonus);
						   ww.dodgeBonus+=(buffArray[j].dodgeBonus);
						   
						   ww.speedBonus+=(buffArray[j].speedBonus);
						   ww.critBonus+=buffArray[j].critBonus;
						   ww.currentExp=0;
						   ww.expCap=calcCost(ww.level);
						   
						   // Each skillUnlocks row is {level, skillId}. On reaching that level the
						   // skill fills the first -1 slot; with no free slot it is not recorded.
						   for(int ss=0;ss<ww.skillUnlocks.length;ss++){
								if(ww.skillUnlocks[ss][0]==ww.level){
									
									    for(int x2=0;x2<ww.learnedSkills.length;x2++){
									    	if(ww.learnedSkills[x2]==-1){
									    		ww.learnedSkills[x2]=ww.skillUnlocks[ss][1];
									    		break;
									    	}
									    }
								}
								
						   }
						   
						  
						  }
					      
						  
						  if(!d){
			      showText( party[t].name+"的"+"<12e3fc>"+buffArray[j].name+"^："+"提升"+c+"级",0,true);}
						  
						  // Re-equipping applies the new, larger bonuses.
						  if(hehe==true&&!d){
							  equipMartialArt(i,ww.id);return;
						  }
				  break;
				  }
			  
		  }}
		
		/**
		 * One name per skill tab, "未配备" for an empty slot; null when roleId i is not in the party.
		 */
		private String [] getEquippedNames(int i){
			String []o;int ad=-1;
			for(int it=0;it<party.length;it++){
				if(party[it].roleId==i){
					ad=it;
				}
			}
			if(ad==-1){
				System.out.println("队伍中没有:RoleID "+i);
				return null;
			}else{
				 o=new String[skillTabNames.length];
		      for(int nn=0;nn<o.length;nn++){
			     if(party[ad].equippedArts[nn]==-1){
				  o[nn]=("未配备");
			    }else{
			     o[nn]=buffArray[party[ad].equippedArts[nn]].name;
			}}
		}
			 return o;
		}
		
		private String[] getMartialArtNames(int i){
			int ad=findRoleIndex(i);
			
			
			String []o=new String[party[ad].martialArts.size()];
			 for(int index=0;index<o.length;index++){
				 
				  o[index]=((MartialArt) party[ad].martialArts.elementAt (index)).name;
			 }
			return o;
		}
		
		private static String describeMartialArt(MartialArt b){
		 String x="";

		 x+=("等级:"+b.level);
		 x+=("\n经验:"+b.currentExp+"/"+b.expCap);
		 if(b.lifeBonus!=0){x+=("\n+"+b.lifeBonus+"生命");}
		 if(b.manaBonus!=0){x+=("\n+"+b.manaBonus+"内力");}
		 if(b.attackBonus!=0){x+=("\n+"+b.attackBonus+"攻击");}
		 if(b.defenseBonus!=0){x+=("\n+"+b.defenseBonus+"防御");}
		 if(b.hitBonus!=0){x+=("\n+"+b.hitBonus+"命中");}
		 if(b.dodgeBonus!=0){x+=("\n+"+b.dodgeBonus+"闪避");}
		 if(b.critBonus!=0){x+=("\n+"+b.critBonus+"暴击");}

		 if(b.speedBonus!=0){x+=("\n+"+b.speedBonus+"速度");}
		x+=("\n<0cf9ff>"+b.description+"^");
		if(b.skillUnlocks!=null){
			x+=("\n<ffff00>武学列表^");
			for(int index=0;index<b.skillUnlocks.length;index++){
				// Learned skills are shown in white, the rest in grey; "<rrggbb>" starts a colour
				// and "^" ends it.
				String y="<B6B6B6>";
				for(int index2=0;index2<b.learnedSkills.length;index2++){
					if(b.skillUnlocks[index][1]==b.learnedSkills[index2]){		
						y="<ffffff>";break;
					}
				}
				x+=("\n"+y+skills[b.skillUnlocks[index][1]].name+"^");
			}
			
		}
		return x;}
		
		/**
		 * This only overwrites the slot id and adds bonuses to both maximum and current life and
		 * mana; a previous art in that slot must be unequipped first or its bonuses stay.
		 */
		private void equipMartialArt(int i,int index2){
			
			     int Aid=findRoleIndex(i);
			for(int j=0;j<party[Aid].martialArts.size();j++){
				if(((MartialArt)party[Aid].martialArts.elementAt(j)).id==index2){
					MartialArt t=  (MartialArt)party[Aid].martialArts.elementAt(j) ;
					party[Aid].equippedArts[t.type]=index2;
					
					party[Aid].maxLife+=t.lifeBonus;
					party[Aid].life+=t.lifeBonus;
					party[Aid].maxMana+=t.manaBonus;
					party[Aid].mana+=t.manaBonus;
					
					party[Aid].attack+=t.attackBonus;
					party[Aid].defense+=t.defenseBonus;
					party[Aid].hit+=t.hitBonus;
					party[Aid].dodge+=t.dodgeBonus;
					party[Aid].crit+=t.critBonus;
					party[Aid].speed+=t.speedBonus;
					
					
					for(int k=0;k<t.learnedSkills.length;k++){
						if(t.learnedSkills[k]!=-1){
						learnSkill(i,t.learnedSkills[k],false);
					}
					}
					break;
				}else{
					continue;
				}
			}
			
		}
		
		/**
		 * Slot c is emptied; a slot holding -1 is left unchanged. The bonuses subtracted must
		 * equal those added by equipMartialArt.
		 */
		private void unequipMartialArt(int i,int c){
				int Aid=findRoleIndex(i);
				if(party[Aid].equippedArts[c]==-1){return;}
			for(int j=0;j<party[Aid].martialArts.size();j++){
				if(party[Aid].equippedArts[c]==(((MartialArt)party[Aid].martialArts.elementAt(j)).id)){
					MartialArt t= (MartialArt)party[Aid].martialArts.elementAt(j) ;
					party[Aid].equippedArts[t.type]=-1;
					
					party[Aid].maxLife-=t.lifeBonus;
					party[Aid].life-=t.lifeBonus;
					party[Aid].maxMana-=t.manaBonus;
					party[Aid].mana-=t.manaBonus;
					
					party[Aid].attack-=t.attackBonus;
					party[Aid].defense-=t.defenseBonus;
					party[Aid].hit-=t.hitBonus;
					party[Aid].dodge-=t.dodgeBonus;
					party[Aid].crit-=t.critBonus;
					party[Aid].speed-=t.speedBonus;
					
					
					for(int k=0;k<t.learnedSkills.length;k++){
						if(t.learnedSkills[k]!=-1){
						forgetSkill(i,t.learnedSkills[k],false);
						}
					}
					break;
				}else{
					continue;
				}
			}
		}
		
		/**
		 * Returns the member's arts of type z in list order; the elements are the same objects,
		 * not copies.
		 */
		private Vector getMartialArtsInSlot(int index,int z ){
			
			int Aid=findRoleIndex(index);
			
			Vector xx=new  Vector();
			for(int i=0;i<party[Aid].martialArts.size();i++){
				
				MartialArt ss=(MartialArt)party[Aid].martialArts.elementAt(i);
				if(ss.type==z){
					
					xx.addElement(party[Aid].martialArts.elementAt(i));
				}
			}
			
			return xx;
		}
		
	}
