-- Sigma tables and view used by Receptor GPRS, with the seed rows it needs. T-SQL as H2 accepts it in MSSQLServer
-- mode (flags are TINYINT: H2 reads BIT as BOOLEAN and rejects "FLAG = 1 OR ..." comparisons with it).
-- Run by the SQL Server stand-in on a database without tables.

CREATE TABLE EMPRESA (
    CD_EMPRESA                                  BIGINT        NOT NULL PRIMARY KEY,
    NM_RAZAO_SOCIAL                             VARCHAR(255)  NULL,
    FG_DESCONSIDERAR_RECEPTORA_TODAS_EMPRESAS   TINYINT       NOT NULL DEFAULT 0
);

CREATE TABLE OPERADORA_CELULAR (
    CD_OPERADORA_CELULAR    BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    NM_OPERADORA            VARCHAR(100)  NULL
);

CREATE TABLE RECEPTOR_GPRS_INSTANCE (
    CD_RECEPTOR_GPRS_INSTANCE   VARCHAR(128)  NOT NULL PRIMARY KEY,
    FG_STATUS                   TINYINT       NOT NULL DEFAULT 1,
    NM_HOSTNAME                 VARCHAR(255)  NULL,
    NM_MAC                      VARCHAR(64)   NULL
);

-- accounts (one row per account and partition); owned by Sigma, read and updated here
CREATE TABLE DBCENTRAL (
    CD_CLIENTE                          BIGINT        NOT NULL PRIMARY KEY,
    ID_CENTRAL                          VARCHAR(50)   NOT NULL,
    ID_EMPRESA                          BIGINT        NULL,
    ID_ROTA                             BIGINT        NULL,
    PARTICAO                            VARCHAR(10)   NULL,
    RAZAO                               VARCHAR(255)  NULL,
    FANTASIA                            VARCHAR(255)  NULL,
    CTRL_CENTRAL                        TINYINT       NOT NULL DEFAULT 1,
    STLIBERACAOIMEI                     TINYINT       NOT NULL DEFAULT 0,
    TP_RECEPTORA_GPRS                   INT           NULL,
    IMEI                                VARCHAR(100)  NULL,
    NM_SENHA_GPRS                       VARCHAR(100)  NULL,
    STCONEXAOGPRS                       INT           NOT NULL DEFAULT 0,
    STPGMGPRS                           INT           NULL DEFAULT 0,
    ULTIMARECEPCAOGPRS                  DATETIME      NULL,
    FALHAKEEPALIVE                      DATETIME      NULL,
    FG_KEEPALIVE_ATIVA                  TINYINT       NOT NULL DEFAULT 0,
    NU_TEMPO_CHECK_KEEPALIVE            INT           NULL,
    NU_INTERVALO_FALHA_KEEP_ALIVE       INT           NULL,
    NU_PORTA_GPRS                       INT           NULL,
    CD_RECEPTOR_GPRS_INSTANCE           VARCHAR(128)  NULL,
    NM_RESPOSTA_CALLBACK_PROGRAMADOR    VARCHAR(255)  NULL,
    TP_GPRS_PPA                         INT           NULL,
    NU_NIVEL_SINAL_GPRS                 INT           NULL,
    NM_MEIO_GPRS                        VARCHAR(50)   NULL,
    NM_SENHA_COMANDO_INTELBRAS          VARCHAR(50)   NULL,
    NM_IDENTIFICADOR_SIMCARD            VARCHAR(50)   NULL,
    DT_REQUESTED_ICCID                  DATETIME      NULL,
    FG_PEGASUS_ATIVO                    TINYINT       NOT NULL DEFAULT 0,
    NU_PEGASUS_SINAL_MINIMO             INT           NULL,
    NU_PEGASUS_TIMEOUT_GPRS             INT           NULL,
    DT_ULTIMA_COMUNICACAO_VIA_GPRS      DATETIME      NULL,
    CD_CLIENTE_PAINEL_ASSOCIADO         BIGINT        NULL,
    NM_MODELO_PAINEL                    VARCHAR(100)  NULL,
    NM_VERSAO_PAINEL                    VARCHAR(50)   NULL,
    NM_SERIAL_PAINEL                    VARCHAR(100)  NULL,
    CD_OPERADORA_CELULAR                BIGINT        NULL,
    ARMADA                              TINYINT       NULL,
    FG_CONTROLAR_PARTICAO               TINYINT       NOT NULL DEFAULT 0,
    FG_AMT_MOBILE                       TINYINT       NOT NULL DEFAULT 0,
    NM_POWER_SERIES_ACCESS_CODE         VARCHAR(50)   NULL,
    NM_SENHA_EVENTO_VIANET              VARCHAR(50)   NULL,
    FG_HABILTAR_ARME_DESARME_VIA_PGM    TINYINT       NOT NULL DEFAULT 0
);
CREATE INDEX IX_DBCENTRAL_ID_CENTRAL ON DBCENTRAL (ID_CENTRAL, ID_EMPRESA);
CREATE INDEX IX_DBCENTRAL_IMEI ON DBCENTRAL (IMEI);
CREATE INDEX IX_DBCENTRAL_INSTANCE ON DBCENTRAL (CD_RECEPTOR_GPRS_INSTANCE);

-- global settings: exactly one row (cross-joined with DBCENTRAL in the account look-ups)
CREATE TABLE DBCONFIG (
    FG_PERMITIR_AUTENTICACAO_MONITORAMENTO_DESABILITADO TINYINT NOT NULL DEFAULT 0,
    EVENTOFALHAKEEPALIVE                    VARCHAR(10)   NULL,
    EVENTORESTKEEPALIVE                     VARCHAR(10)   NULL,
    FG_RESTAURACAO_KEEPALIVE                INT           NOT NULL DEFAULT 0,
    FG_CONTROLE_KEEPALIVE                   INT           NOT NULL DEFAULT 0,
    FG_SENHA_GLOBAL_COMANDO_INTELBRAS       TINYINT       NOT NULL DEFAULT 0,
    NM_SENHA_GLOBAL_COMANDO_INTELBRAS       VARCHAR(50)   NULL,
    FG_SENHA_GLOBAL_COMANDO_VETTI           TINYINT       NOT NULL DEFAULT 0,
    NM_SENHA_GLOBAL_COMANDO_VETTI           VARCHAR(50)   NULL,
    NU_PEGASUS_SINAL_MINIMO                 INT           NULL,
    NU_PEGASUS_TIMEOUT_GPRS                 INT           NULL,
    FG_HABILITAR_CONEXAO_AMT_REMOTO         TINYINT       NOT NULL DEFAULT 0,
    NU_PORTA_CONEXAO_AMT_REMOTO             INT           NULL,
    FG_HABILITAR_CONEXAO_PROGRAMADOR_JFL    TINYINT       NOT NULL DEFAULT 0,
    NU_PORTA_PROGRAMADOR_JFL                INT           NULL,
    NM_IP_RECEPTOR_GPRS                     VARCHAR(100)  NULL,
    FG_HABILITAR_CONEXAO_PROGRAMADOR_VETTI  TINYINT       NOT NULL DEFAULT 0,
    NU_PORTA_PROGRAMADOR_VETTI              INT           NULL,
    NM_IP_VETTI_RECEPTOR_GPRS               VARCHAR(100)  NULL,
    NM_URL_SERVIDOR_ZEUS                    VARCHAR(255)  NULL,
    NM_URL_SERVIDOR_TYCO_POWERMANAGE        VARCHAR(255)  NULL,
    EBS_OSM_IP                              VARCHAR(100)  NULL,
    EBS_OSM_PORTA                           VARCHAR(10)   NULL,
    NU_VERSAO_BANCO                         VARCHAR(50)   NULL,
    NU_VERSAO_GPRS                          VARCHAR(50)   NULL,
    FG_PROXY                                TINYINT       NOT NULL DEFAULT 0,
    NM_HOST_PROXY                           VARCHAR(255)  NULL,
    NU_PORTA_PROXY                          INT           NULL,
    NM_USERNAME_PROXY                       VARCHAR(100)  NULL,
    BN_SENHA_PROXY                          VARBINARY(256) NULL
);

-- event-processor settings: one row
CREATE TABLE CONFIGURACAO_PROCESSADOR (
    FG_NOTIFICAR_FALHA_KEEPALIVE            TINYINT       NOT NULL DEFAULT 0,
    NM_EMAIL_DESTINATARIO                   VARCHAR(255)  NULL,
    FG_PROCESSAR_EVENTOS                    TINYINT       NOT NULL DEFAULT 1,
    NU_EVENTOS_BUFFER                       INT           NULL,
    FG_NOTIFICAR_BUFFER_OVERFLOW            TINYINT       NOT NULL DEFAULT 0,
    NM_EMAIL_BUFFER_OVERFLOW                VARCHAR(255)  NULL,
    FG_EXECUTAR_VERIFICACOES                TINYINT       NOT NULL DEFAULT 0,
    CD_CENTRAL_INFORMA_ERRO                 VARCHAR(50)   NULL,
    NU_PARTICAO_INFORMA_ERRO                VARCHAR(10)   NULL,
    FG_DESCONSIDERAR_EMPRESAS_UTILIZADAS    TINYINT       NOT NULL DEFAULT 0,
    FG_REINICIAR_PORTA_KEEPALIVE            TINYINT       NOT NULL DEFAULT 0,
    CD_EMPRESA                              BIGINT        NULL
);

-- listeners; DAOReceptor recognises a used port by the constraint name AKRECEPTORAGPRS01
CREATE TABLE RECEPTORA_GPRS (
    CD_RECEPTORA_GPRS   BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    TP_RECEPTORA        INT           NOT NULL,
    NM_PORTA            VARCHAR(100)  NOT NULL,
    CD_EMPRESA          BIGINT        NULL,
    NM_NOME             VARCHAR(100)  NULL,
    NM_SENHA_CONTROLE   VARCHAR(100)  NULL,
    NM_PORTA_CONTROLE   INT           NULL,
    CONSTRAINT AKRECEPTORAGPRS01 UNIQUE (NM_PORTA)
);

-- events handed to the Sigma event processor
CREATE TABLE RECEPCAO (
    CD_RECEPCAO                     BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    CD_CENTRAL                      VARCHAR(50)   NULL,
    NM_EVENTO                       VARCHAR(20)   NULL,
    NU_PARTICAO                     VARCHAR(10)   NULL,
    NU_AUXILIAR                     VARCHAR(20)   NULL,
    NU_PORTA                        INT           NULL,
    NU_PROTOCOLO                    INT           NULL,
    TP_RECEPTORA                    INT           NULL,
    NM_RECEPTORA                    VARCHAR(100)  NULL,
    CD_EMPRESA                      BIGINT        NULL,
    CD_CLIENTE                      BIGINT        NULL,
    CD_SYSTEM_5_IMAGEM_UNIQUE_ID    VARCHAR(100)  NULL,
    NM_LINEAR_SERIAL                VARCHAR(50)   NULL,
    NM_LINEAR_BLOCK                 VARCHAR(50)   NULL,
    NU_LINEAR_UNITY                 INT           NULL,
    FL_LINEAR                       TINYINT       NULL,
    NM_USER                         VARCHAR(100)  NULL,
    NM_LINEAR_COMMAND               VARCHAR(255)  NULL,
    DT_RECEPCAO                     DATETIME      NULL,
    TP_RECEPCAO                     CHAR(1)       NULL
);

CREATE TABLE EVENTO_RECUSADO (
    CD_EVENTO_RECUSADO  BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    NM_RECEBIDO         VARCHAR(MAX)  NULL,
    NU_PORTA            INT           NULL,
    TP_MOTIVO_RECUSA    INT           NULL,
    DT_RECEPCAO         DATETIME      NULL
);

-- work queue of each receiver instance (commands, disconnect and delete requests, keep-alive failures)
CREATE TABLE DBRECEPCAOGPRS (
    ID                          INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    CD_CENTRAL                  VARCHAR(50)   NULL,
    MSGRECEBIDA                 VARCHAR(MAX)  NULL,
    DATA                        DATETIME      NULL,
    TIPOMSGRECEBIDA             INT           NULL,
    NU_PORTA                    INT           NULL,
    TP_PROTOCOLO                INT           NULL,
    CD_EMPRESA                  BIGINT        NULL,
    NM_RECEPTORA_GPRS           VARCHAR(100)  NULL,
    CD_CLIENTE                  BIGINT        NULL,
    CD_RECEPTOR_GPRS_INSTANCE   VARCHAR(128)  NULL
);
CREATE INDEX IX_DBRECEPCAOGPRS_INSTANCE ON DBRECEPCAOGPRS (CD_RECEPTOR_GPRS_INSTANCE, DATA);

CREATE TABLE RESPOSTA_GPRS (
    ID              INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    CD_CLIENTE      INT           NULL,
    DATA            DATETIME      NULL,
    MENSAGEM        VARCHAR(MAX)  NULL,
    TIPO_RECEPTORA  INT           NULL
);

CREATE TABLE FALHA_AUTENTIC_GPRS (
    CD_FALHA_AUT_GPRS           BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    CD_CENTRAL                  VARCHAR(50)   NULL,
    IMEI                        VARCHAR(100)  NULL,
    DT_ULTIMA_CONEXAO           DATETIME      NULL,
    TP_FALHA                    INT           NULL,
    NU_PORTA                    INT           NULL,
    TP_RECEPTORA_GPRS           INT           NULL,
    CD_EMPRESA                  BIGINT        NULL,
    FG_CONECTADO                INT           NOT NULL DEFAULT 0,
    CD_RECEPTOR_GPRS_INSTANCE   VARCHAR(128)  NULL
);

-- ViaWeb account-to-port associations
CREATE TABLE ASSOC_CENTRAL_PAINEL (
    CD_CENTRAL_PAINEL   BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    NM_SENHA            VARCHAR(100)  NULL,
    NU_PORTA            INT           NULL,
    CD_CLIENTE          BIGINT        NULL,
    ST_CONEXAO          INT           NOT NULL DEFAULT 0
);

-- owned by another Sigma module; only CD_CLIENTE is read here
CREATE TABLE ASSOC_CENTRAL_AUTOMACAO (
    CD_ASSOC_CENTRAL_AUTOMACAO  BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    CD_CLIENTE                  BIGINT        NOT NULL
);

-- Pegasus virtual events: the catalogue, per-account overrides, and the open violations
CREATE TABLE PEGASUS (
    CD_PEGASUS      INT           NOT NULL PRIMARY KEY,
    NM_DESCRICAO    VARCHAR(255)  NULL,
    NM_EVENTO       VARCHAR(20)   NULL,
    NU_FREQUENCIA   INT           NULL,
    FG_ATIVO        TINYINT       NOT NULL DEFAULT 0
);

CREATE TABLE PEGASUS_CENTRAL (
    CD_PEGASUS_CENTRAL  BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    CD_PEGASUS          INT           NOT NULL,
    CD_CENTRAL          BIGINT        NOT NULL,
    NM_EVENTO           VARCHAR(20)   NULL,
    NU_FREQUENCIA       INT           NULL,
    FG_ATIVO            TINYINT       NOT NULL DEFAULT 0
);

CREATE TABLE ASSOC_CENTRAL_PEGASUS (
    CD_CLIENTE          BIGINT        NOT NULL,
    CD_PEGASUS          INT           NOT NULL,
    DT_ULTIMA_GERACAO   DATETIME      NULL,
    CONSTRAINT PK_ASSOC_CENTRAL_PEGASUS PRIMARY KEY (CD_CLIENTE, CD_PEGASUS)
);

-- commands queued by the MySecurity app (read as CMD.* beside C.TP_RECEPTORA_GPRS, C.ID_CENTRAL, C.ID_EMPRESA)
CREATE TABLE COMANDO_GPRS_MY_SECURITY (
    CD_COMANDO_GPRS_MY_SECURITY BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    CD_CLIENTE                  BIGINT        NOT NULL,
    TP_COMANDO                  INT           NOT NULL,
    NU_PARTICAO                 INT           NULL,
    NU_ZONES                    VARCHAR(255)  NULL,
    NM_USERNAME                 VARCHAR(100)  NULL,
    NM_PASSWORD                 VARCHAR(100)  NULL,
    FG_USE_AMT_MOBILE_PROTOCOL  TINYINT       NOT NULL DEFAULT 0,
    FG_ENVIADO                  TINYINT       NOT NULL DEFAULT 0,
    NM_RESPOSTA                 VARCHAR(MAX)  NULL
);

-- Pegasus command buffer
CREATE TABLE BUFFER_COMANDOS_GPRS (
    CD_BUFFER_COMANDOS      BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    NM_COMANDO              VARCHAR(MAX)  NULL,
    CD_CLIENTE              BIGINT        NOT NULL,
    TP_RECEPTORA_GPRS       INT           NULL,
    NU_TENTATIVAS           INT           NOT NULL DEFAULT 0,
    DT_ULTIMA_TENTATIVA     DATETIME      NULL,
    BN_ARQUIVO              VARBINARY(MAX) NULL
);

CREATE TABLE LOG_ENVIO_COMANDOS_GPRS (
    CD_LOG_ENVIO_COMANDOS_GPRS  BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    CD_USUARIO          BIGINT        NULL,
    NM_LOGIN_PESSOA     VARCHAR(100)  NULL,
    NM_NOME_PESSOA      VARCHAR(255)  NULL,
    CD_CLIENTE          BIGINT        NULL,
    ID_CENTRAL          VARCHAR(50)   NULL,
    PARTICAO            VARCHAR(10)   NULL,
    FANTASIA            VARCHAR(255)  NULL,
    RAZAO               VARCHAR(255)  NULL,
    TX_COMANDO          VARCHAR(MAX)  NULL,
    DT_ENVIO_COMANDO    DATETIME      NULL,
    TP_RECEPTORA        INT           NULL
);

-- panel camera images (SOURCE 2 Visonic, 3 Intelbras)
CREATE TABLE SYSTEM_5_IMAGEM (
    CD_SYSTEM_5_IMAGEM              BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    CD_SYSTEM_5_IMAGEM_UNIQUE_ID    VARCHAR(100)  NOT NULL,
    NU_ARQUIVO                      INT           NOT NULL,
    BL_IMAGEM                       VARBINARY(MAX) NULL,
    DT_IMAGEM                       DATETIME      NULL,
    SOURCE                          INT           NULL
);
CREATE INDEX IX_SYSTEM_5_IMAGEM_UID ON SYSTEM_5_IMAGEM (CD_SYSTEM_5_IMAGEM_UNIQUE_ID, NU_ARQUIVO);

CREATE TABLE CAMINHO_PROGRAMADOR (
    NM_HOSTNAME      VARCHAR(255)  NOT NULL,
    PROGRAMMER_TYPE  VARCHAR(20)   NOT NULL,
    NM_CAMINHO       VARCHAR(1000) NULL,
    CONSTRAINT PK_CAMINHO_PROGRAMADOR PRIMARY KEY (NM_HOSTNAME, PROGRAMMER_TYPE)
);

-- local time at each account; no time-zone data is kept, so it is the server's time
CREATE VIEW VIEW_CTRL_HORARIO_CENTRAL AS
    SELECT C.CD_CLIENTE, GETDATE() AS DT_HORARIO_CENTRAL FROM DBCENTRAL C;

-- seed rows
INSERT INTO DBCONFIG (EVENTOFALHAKEEPALIVE, EVENTORESTKEEPALIVE, FG_RESTAURACAO_KEEPALIVE, FG_CONTROLE_KEEPALIVE,
                      NU_PEGASUS_SINAL_MINIMO, NU_PEGASUS_TIMEOUT_GPRS,
                      NU_PORTA_CONEXAO_AMT_REMOTO, NU_PORTA_PROGRAMADOR_JFL, NU_PORTA_PROGRAMADOR_VETTI,
                      NM_IP_RECEPTOR_GPRS, NM_IP_VETTI_RECEPTOR_GPRS,
                      NM_URL_SERVIDOR_ZEUS, NM_URL_SERVIDOR_TYCO_POWERMANAGE, EBS_OSM_IP, EBS_OSM_PORTA,
                      NU_VERSAO_BANCO)
VALUES ('E350', 'R350', 1, 1,
        10, 30,
        9009, 9010, 9011,
        'localhost', 'localhost',
        'localhost:8090', 'http://localhost:8091', 'localhost', '8092',
        '1.0.0');

INSERT INTO CONFIGURACAO_PROCESSADOR (FG_PROCESSAR_EVENTOS, CD_CENTRAL_INFORMA_ERRO, NU_PARTICAO_INFORMA_ERRO)
VALUES (1, '0000', '01');

-- NM_EVENTO: Contact ID code; the program adds the E (violation) or R (restore) qualifier
INSERT INTO PEGASUS (CD_PEGASUS, NM_DESCRICAO, NM_EVENTO, NU_FREQUENCIA, FG_ATIVO) VALUES
    (2, 'GPRS communication timeout', '350', 0, 1),
    (3, 'Telephone line not detected', '351', 0, 1),
    (4, 'Alarm panel not detected', '333', 0, 1),
    (6, 'Alarm panel connection in manual mode', '300', 0, 1),
    (7, 'Dual monitoring failure', '352', 0, 1),
    (9, 'GPRS signal below minimum', '355', 0, 1),
    (10, 'Alarm panel communication failure', '354', 0, 1),
    (11, 'Low battery', '302', 0, 1),
    (12, 'Mains power failure', '301', 0, 1),
    (13, 'Zone input 1', '131', 0, 1),
    (14, 'Zone input 2', '132', 0, 1),
    (15, 'Zone input 3', '133', 0, 1),
    (16, 'Zone input 4', '134', 0, 1),
    (17, 'Module tamper', '137', 0, 1);
