package br.com.zenlalin.sigmaReceptor.business.pojo;

import br.com.zenlalin.sigmaReceptor.util.DateUtils;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.SystemPropertiesUtils;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;

import java.awt.EventQueue;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Este POJO é um Singleton que possibilita o acesso direto aos componentes da interface gráfica a partir de qualquer classe do projeto.
 * <br>
 * Para utilizá-lo, deve-se passar tudo que precisa ser atualizado na interface gráfica através do objeto 'interfaceObj'.
 * <br>
 * Ele pode ser definido na primeira classe que instancia a interface:
 * <br>
 *		TOUpdateInterface.createInstance(this);
 *		<br>
 * Depois, em qualquer classe que vá acessar componentes da interface, use o método:
 * <br>
 * 		TOUpdateInterface.getInstance()
 * 		<br>
 * Exemplo:
 * <br> 
 * Passar uma mensagem para o log na tela.
 * <br>
 * 		TOUpdateInterface.getInstance().addMessage("testing it");
 * 		<br>
 * O que for inserido através do método addMessage é armazenado em 'messageText' e transferido para a tela por flushMessageSwing.
 * A inclusão só ocorre se as mensagens estiverem habilitadas (SystemPropertiesUtils.isMessagesEnabled()).
 */
public class TOUpdateInterface {
	
	/**
     * Instância do LOGGER.
     */
    static Logger LOGGER = LogManager.getLogger();
	
	private Object interfaceObj;
	
	/**
	 * Armazena log de atividades.
	 */
	ArrayList<String> messageText = new ArrayList<String>();
	
	/**
	 * Holds the single shared instance. It is null until createInstance runs, and getInstance
	 * throws until then.
	 */
	private static TOUpdateInterface instance;
	
	private TOUpdateInterface(Object obj){
		this.interfaceObj = obj;
	}

	/**
	 * Este método retorna a instância atual deste POJO Singleton. 
	 * @return A instância criada via <code>createInstance(Object obj)</code>.
	 */
	public static TOUpdateInterface getInstance(){
		if (instance == null) {
			throw new NullPointerException("Utilize o método createInstance() para inicializar.");
		}
		return instance;
	}
	
	/**
	 * Utilize este método para criar a instância. 
	 * O parâmetro será o componente, geralmente será <code>this</code>
	 * @param obj 			Recebe o componente da tela para ser usado, geralmente como <code>this</code> .
	 * @return				Retorna a instância do POJO deste método.
	 */
	public static TOUpdateInterface createInstance(Object obj){
		// Replaces any earlier instance outright, so messages stored in the previous one are no
		// longer reachable through getInstance.
		instance =  new TOUpdateInterface(obj);
		return instance;
	}
	
	/**
	 * Retorna o componente da interface gerada previamente via método <code>createInstance(Object obj)</code> .
	 */
	public Object getInterfaceObj() {
		return interfaceObj;
	}

	/**
	 * Set the component instance.
	 * @param interfaceObj The component instance.
	 */
	public void setInterfaceObj(Object interfaceObj) {
		this.interfaceObj = interfaceObj;
	}
	
	/**
	 * Acrescenta uma mensagem ao log interno, descartando a mais antiga quando o limite é ultrapassado.
	 * @param msg
	 */
	public void addMessage(String msg){
		// When messages are disabled the call is a no-op, and nothing is queued for a later flush.
		if(SystemPropertiesUtils.isMessagesEnabled()){
			int rows = 100;
			// The oldest entry is dropped only once the size exceeds 500, so the list holds at
			// most 501 entries. At 501, a new call removes one and adds one, leaving 501.
			if (messageText.size() > rows * 5) {
				messageText.remove(0);
			}
			// Each stored line is timestamped and newline-terminated, so a flush can concatenate
			// entries without adding separators.
			StringBuilder sb = new StringBuilder(DateUtils.nowToString());
			sb.append(": ").append(msg).append("\n");
			messageText.add(sb.toString());
		}
	}
	
	/**
	 * Ativa/desativa aviso de falha de autenticação
	 * @param visible
	 */
	public void setVisibleAuthenticationFailureWarning(boolean visible){
		// Every UI method here is a no-op unless interfaceObj is a JFrame. Any JFrame stored here
		// must be a ReceptorsUI, or the cast below throws ClassCastException.
		if(getInterfaceObj() instanceof JFrame){
			ReceptorsUI receptorsUI = (ReceptorsUI)interfaceObj;
			receptorsUI.jlAvisoGPRS.setVisible(visible);
			// The blink timer is started and stopped together with the label's visibility, so it
			// runs only while the warning is shown.
			if(visible){
				receptorsUI.getBlinkTimer().start();
			}else{
				receptorsUI.getBlinkTimer().stop();
			}
		}
	}
	/**
	 * Transfere as mensagens armazenadas no interno para o componente visual
	 */
	public void flushMessageSwing(JTextArea textarea, int maxRows) {

		// With no stored messages nothing is scheduled, and the text area keeps whatever it showed
		// before.
		if(messageText.size() > 0){
			StringBuilder stringBuffer = new StringBuilder();
			for (String line : messageText) {
				stringBuffer.append(line);
			}
			// The text is joined on the calling thread, so the queued task carries a fixed string.
			// The area's whole content is replaced on the event dispatch thread.
			EventQueue.invokeLater(new UpdateMessageListThread(textarea, stringBuffer.toString(), maxRows));	
		}
	}

	/**
	 * Adiciona uma nova mensagem para ser renderizada ao usuário
	 * @param textarea Componente que exibirá a resposta
	 * @param response Texto da resposta
	 * @param maxRows Limite de linhas do componente
	 */
	public void addCommandResponse(JTextArea textarea, String response, int maxRows) {

		// The update runs later on the event dispatch thread, not when this method returns.
		EventQueue.invokeLater(new TOUpdateInterface.UpdateMessageListCommandsThread(textarea, response, maxRows));
	}

	private class UpdateMessageListThread implements Runnable{

		JTextArea textarea;
		String message;
		int maxRows;
		
		public UpdateMessageListThread() {
		}

		public UpdateMessageListThread(JTextArea textarea, String message, int maxRows) {
			this.textarea = textarea;
			this.maxRows = maxRows;
			this.message = message;
		}
		
		@Override
		public void run() {
			textarea.setText(message);
			// Moving the caret to the end keeps the newest line in view.
			textarea.setCaretPosition( textarea.getDocument().getLength() );
		}

	}

	private class UpdateMessageListCommandsThread implements Runnable{
		
		JTextArea textarea;
		String message;
		int maxRows;
		
		public UpdateMessageListCommandsThread() {
		}

		public UpdateMessageListCommandsThread(JTextArea textarea, String message, int maxRows) {
			this.textarea = textarea;
			this.maxRows = maxRows;
			this.message = message;
		}

		@Override
		public void run() {
			
			int indice = textarea.getText().indexOf( "\n" ) + 1;
			if ( textarea.getLineCount() > maxRows ) {
				try {
					textarea.getDocument().remove( 0, indice );
				} catch (BadLocationException e) {
					LOGGER.error(LogUtils.getExceptionMessage(e));
				}
			}
			textarea.setText(message);
			textarea.setCaretPosition( textarea.getDocument().getLength() );
		}
		
	}
	
	/**
	 * Atualiza a tabela de receptores
	 */
	public void updateReceptorsTable(){
		if(getInterfaceObj() instanceof JFrame){
			ReceptorsUI receptorsUI = (ReceptorsUI)interfaceObj;
			receptorsUI.getReceptorsPanel().getReceptorsTable().updateUI();
		}
	}

	/**
	 * Verifica se a tabela de receptores existe e está visível.
	 */
	public boolean receptorsTableExists(){
		if(getInterfaceObj() instanceof JFrame){
			ReceptorsUI receptorsUI = (ReceptorsUI)interfaceObj;
			// The null check comes first because isShowing would fail on a missing table. Returns
			// false whenever interfaceObj is not a JFrame.
			return receptorsUI.getReceptorsPanel().getReceptorsTable() != null 
					&& receptorsUI.getReceptorsPanel().getReceptorsTable().isShowing();
		}
		return false;
	}
	
	/**
	 * Mostra um diálogo gráfico na view
	 * @param message Corpo da mensagem
	 * @param title Título da mensagem
	 */
	public void showErrorMessageDialog(String message, String title){
		if(getInterfaceObj() instanceof JFrame){
			ReceptorsUI receptorsUI = (ReceptorsUI)interfaceObj;
			JOptionPane.showMessageDialog(receptorsUI, message, title, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Ativa/desativa o botão active do receptor
	 * @param active
	 */
	public void toggleActiveReceptorButton(boolean active) {
		if(getInterfaceObj() instanceof JFrame){
			ReceptorsUI receptorsUI = (ReceptorsUI)interfaceObj;
			receptorsUI.toggleActiveReceptorButton(active);
		}		
	}

	public void addMesageResponseVias2000(String response) {
		if(getInterfaceObj() instanceof JFrame){
			ReceptorsUI receptorsUI = (ReceptorsUI)interfaceObj;
			receptorsUI.getConnectionPanel().getVias2000CommandResponseTextArea().setEnabled(true);
			receptorsUI.getConnectionPanel().getVias2000CommandResponseTextArea().setOpaque(true);
			this.addCommandResponse(receptorsUI.getConnectionPanel().getVias2000CommandResponseTextArea(), response, 10);
		}
	}

	/**
	 * Mostra a resposta da Compatec
	 * @param response
	 */
	public void addMesageResponseCompatec(String response) {
		if(getInterfaceObj() instanceof JFrame){
			ReceptorsUI receptorsUI = (ReceptorsUI)interfaceObj;
			receptorsUI.getConnectionPanel().getJtaRespostaCompatec().setEnabled(true);
			receptorsUI.getConnectionPanel().getJtaRespostaCompatec().setOpaque(true);
			this.addCommandResponse(receptorsUI.getConnectionPanel().getJtaRespostaCompatec(), response, 10);
		}
	}
	
	public void addMessageResponsePegasus(String idCentral, String idCommand, String type) {
		if(getInterfaceObj() instanceof JFrame){
			ReceptorsUI receptorsUI = (ReceptorsUI)interfaceObj;
			receptorsUI.getConnectionPanel().getPegasusResponseTextArea().setEnabled(true);
			receptorsUI.getConnectionPanel().getPegasusResponseTextArea().setOpaque(true);
			// For example, type "OK", idCommand "12" and idCentral "3" give "OK CMD 12 C:3".
			String response = String.format("%s CMD %s C:%s", type, idCommand, idCentral);
			this.addCommandResponse(receptorsUI.getConnectionPanel().getPegasusResponseTextArea(), response, 10);
		}
	}

	public void addMessageResponsePegasusV2(String id, String command, String type) {
		if(getInterfaceObj() instanceof JFrame){
			ReceptorsUI receptorsUI = (ReceptorsUI)interfaceObj;
			receptorsUI.getConnectionPanel().getPegasusResponseTextArea().setEnabled(true);
			receptorsUI.getConnectionPanel().getPegasusResponseTextArea().setOpaque(true);
			String response = String.format("%s CMD %s C:%s", type, command, id);
			this.addCommandResponse(receptorsUI.getConnectionPanel().getJtaPegasusV2Return(), response, 10);
		}
	}



	/**
	 * Mostra a resposta de comando do IP500G
	 * @param response String resposta
	 * @param newConfiguration separa a resposta da anterior com uma linha em branco
	 */
	public void addMesageResponseIP500G(String response, boolean newConfiguration) {
		if(getInterfaceObj() instanceof JFrame){
			ReceptorsUI receptorsUI = (ReceptorsUI)interfaceObj;
			JTextArea textArea = receptorsUI.getConnectionPanel().getCAFIP500GResponseTextArea();
			textArea.setEnabled(true);
			textArea.setOpaque(true);
			// The current text is read here and resent with the new response appended, because the
			// queued update replaces the whole content.
			String header = textArea.getText();
			
			// A new configuration is separated by a blank line, and other responses by a single
			// newline. An empty area gets no leading separator, so "A" followed by a new
			// configuration "B" gives "A\n\nB".
			if(newConfiguration && !header.isEmpty()){
				header += "\n\n";
			} else if(!header.isEmpty()){
				header += "\n";
			}
			
			this.addCommandResponse(textArea, header + response, 10);
		}
	}

	/**
	 * Mostra a resposta de comando da central no painel ECP
	 * @param response String resposta
	 */
	public void addMesageResponseECP(String response) {
		if(getInterfaceObj() instanceof JFrame){
			ReceptorsUI receptorsUI = (ReceptorsUI)interfaceObj;
			JTextArea textArea = receptorsUI.getConnectionPanel().getECPResponseTextArea();
			String header = textArea.getText();
			
			// Unlike IP500G, every ECP response after the first is always separated by a blank
			// line.
			if(!header.isEmpty()){
				header += "\n\n";
			}
			
			this.addMessageResponse(header + response, textArea);
		}
	}
	
	public void addMessageResponse(String msg, JTextArea textArea){
		textArea.setEnabled(true);
		textArea.setOpaque(true);
		// Uses a line limit of 1000, where the other response panels here pass 10.
		addCommandResponse(textArea, msg, 1000);
	}
	
	/**
	 * Atualiza a tabela de solicitações de senha GPRS pelos receptores.
	 */
	public void updateGPRSAutenticationFailureTable(){
		if(getInterfaceObj() instanceof JFrame){
			ReceptorsUI receptorsUI = (ReceptorsUI)interfaceObj;
			receptorsUI.updateGPRSAutenticationFailureList();
		}
	}

	/**
	 * Mostra o dialogo reiniciando.
	 */
	public void showDialogReiniciando() {
		if(getInterfaceObj() instanceof JFrame){
			ReceptorsUI receptorsUI = (ReceptorsUI)interfaceObj;
			receptorsUI.showDialogReiniciando();
		}		
	}
}
